package com.ralvavan.dp.reader.gallery;

import android.app.Activity;

import com.ralvavan.dp.reader.model.gallery.AVEGallery;

/**
 * The image gallery of the document read: one for the reader, made when the reader opens.
 */
public class GalleryController {

	private static GalleryController instance;

	private final AVEGallery gallery;

	public static synchronized void init(Activity activity, AVEGallery gallery) {
		instance = gallery != null ? new GalleryController(gallery) : null;
	}

	public static synchronized void release() {
		instance = null;
	}

	/** The gallery of the reader, or null when its document has none. */
	public static synchronized GalleryController getInstance() {
		return instance;
	}

	private GalleryController(AVEGallery gallery) {
		this.gallery = gallery;
	}

	public AVEGallery getGallery() {
		return gallery;
	}
}
