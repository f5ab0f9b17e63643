package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * One step of a guided reading through a scene (ReaderView.goToPageWithMotions). The document
 * format has no reading motions yet, so the type holds nothing.
 */
public class ReadingMotion implements Serializable {

	/**
	 * Has no fields, so every instance serializes the same. Keep this id if fields are added,
	 * unless old serialized forms must be refused.
	 */
	private static final long serialVersionUID = 1L;
}
