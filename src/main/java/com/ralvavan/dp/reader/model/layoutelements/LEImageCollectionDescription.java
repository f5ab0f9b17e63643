/*
 * Serializable holder of a collection's images in a list that starts empty and is filled in place
 * through getImages.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of images shown one at a time.
 */
public class LEImageCollectionDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	private List<LEImageDescription> _images = new ArrayList<LEImageDescription>();

	public List<LEImageDescription> getImages() {
		// Returns the live list; adding to it adds images to the collection.
		return _images;
	}
}
