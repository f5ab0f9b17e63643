package com.ralvavan.dp.reader.parser;

public abstract class AVEMagDocumentParser extends AVEDocumentParser {
	public AVEMagDocumentParser(android.content.Context c, String p, Options o) { super(c, p, o); }
}
