package com.ralvavan.dp.reader.parser;

public abstract class AVEPDFDocumentParser extends AVEDocumentParser {
	public AVEPDFDocumentParser(android.content.Context c, String p, Options o) { super(c, p, o); }
}
