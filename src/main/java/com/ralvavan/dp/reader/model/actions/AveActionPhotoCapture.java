package com.ralvavan.dp.reader.model.actions;

import android.content.res.Configuration;

/**
 * Replaces the picture of the image element given by the content id by a photo taken with the
 * camera (type 832), framed to the element's ratio in portrait and in landscape.
 */
public class AveActionPhotoCapture extends AveActionDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 832 for a camera photo.
	 */
	private int _type;
	private float _portraitRatio;
	private float _landscapeRatio;

	public AveActionPhotoCapture(int type, float portraitRatio, float landscapeRatio) {
		_type = type;
		_portraitRatio = portraitRatio;
		_landscapeRatio = landscapeRatio;
	}

	public int getType() {
		return _type;
	}

	/**
	 * @param orientation Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2)
	 * @return the width to height ratio of the photo in that orientation
	 */
	public float getOrientationRatio(int orientation) {
		// Every value other than landscape, including undefined and square, gives the portrait
		// ratio.
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? _landscapeRatio : _portraitRatio;
	}
}
