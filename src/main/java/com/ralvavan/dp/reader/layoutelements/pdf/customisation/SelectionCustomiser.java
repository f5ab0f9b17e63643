package com.ralvavan.dp.reader.layoutelements.pdf.customisation;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;

/**
 * What the reader adds to a text selection on a PDF page.
 */
public final class SelectionCustomiser {

	/**
	 * Asked to write a note on a selection.
	 */
	public interface OnCreateNoteRequest {

		/** @return true when the request was taken */
		boolean onCreateNote(IAnnotation annotation);
	}

	private SelectionCustomiser() {
	}
}
