/*
 * Serializable holder of a gallery's look and its images, both created empty so callers fill them
 * in rather than replace them.
 */
package com.ralvavan.dp.reader.model.gallery;

import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The document's image gallery: its look and its images.
 */
public class AVEGallery implements Serializable {

	private static final long serialVersionUID = 1L;

	private AVEGalleryDescription _galleryDescription = new AVEGalleryDescription();
	private List<LEImageDescription> _imageCollection = new ArrayList<LEImageDescription>();

	public AVEGalleryDescription getGalleryDescription() {
		return _galleryDescription;
	}

	public List<LEImageDescription> getImageCollection() {
		// Returns the live list; images are added to it directly, each with its own gallery group.
		return _imageCollection;
	}
}
