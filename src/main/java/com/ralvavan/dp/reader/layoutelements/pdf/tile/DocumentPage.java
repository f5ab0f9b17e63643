package com.ralvavan.dp.reader.layoutelements.pdf.tile;

/**
 * The pages of the PDF documents opened for the reader.
 */
public class DocumentPage {

	/** Closes the PDF document open. */
	public static void release() {
		// Each tile view opens its PDF again before every render or search.
		PdfContainerNewLib.releaseInstance();
	}
}
