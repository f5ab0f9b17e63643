package com.ralvavan.dp.reader.parser;

/**
 * A link of the chain of parsers that read a document: each knows the parser it belongs to and the
 * root of the chain.
 */
public interface ParserChainElement {

	ParserChainElement getRootParser();

	ParserChainElement getParentParser();
}
