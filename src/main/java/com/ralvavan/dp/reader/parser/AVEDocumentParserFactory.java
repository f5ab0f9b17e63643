package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.model.Constants;

/**
 * Factory that creates a parser for the document type passed as a parameter.
 */
public class AVEDocumentParserFactory {

	/** The singleton. */
	private static AVEDocumentParserFactory factory;

	/**
	 * Lazily creates the single factory; synchronized so that concurrent first calls share one
	 * instance.
	 */
	public static synchronized AVEDocumentParserFactory getFactory() {
		if (factory == null) {
			factory = new AVEDocumentParserFactory();
		}
		return factory;
	}

	/**
	 * The private constructor, for singleton pattern.
	 */
	private AVEDocumentParserFactory() {
		super();
	}

	/**
	 * Creates a document parser.
	 * 
	 * @param context
	 *            The context used by the parser.
	 * @param documentType
	 *            The type of document, one of
	 *            {@link Constants.AVEDocumentType#AVEDocumentTypeMag}
	 *            {@link Constants.AVEDocumentType#AVEDocumentTypePdf}
	 * @param documentXmlPath
	 *            The path of the document.xml file.
	 * @param options
	 *            The options to configure the parser. May be null.
	 * @return An instance of a document parser, or null for other types.
	 */
	public AVEDocumentParser getDocumentParser(Context context,
                                               Constants.AVEDocumentType documentType,
                                               String documentXmlPath,
                                               @Nullable AVEDocumentParser.Options options) {
		AVEDocumentParser documentParser = null;

		// A null documentType throws a NullPointerException here, since switch on an enum
		// dereferences it.
		switch (documentType) {
		case AVEDocumentTypeMag:
			documentParser = new AVEMagDocumentParser(context, documentXmlPath, options);
			break;

		case AVEDocumentTypePdf:
			documentParser = new AVEPDFDocumentParser(context, documentXmlPath, options);
			break;

		// Unsupported types yield null, so callers must check the result.
		default:
			break;
		}
		return documentParser;
	}

	/**
	 * Drops the singleton; the next getFactory call creates a new instance.
	 */
	public static void releaseInstance() {
		if (factory != null) {
			factory = null;
		}
	}
}
