package com.ralvavan.dp.reader.layoutelements.pdf.customisation;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;

/**
 * What the reader does with a text selected on a PDF page.
 */
public class SelectionCustomiser {

	/**
	 * Asked to open a new note on the annotation of a selection; true when handled.
	 */
	public interface OnCreateNoteRequest {

		/**
		 * Return true when the note was opened here.
		 */
		boolean onCreateNote(IAnnotation annotation);
	}
}
