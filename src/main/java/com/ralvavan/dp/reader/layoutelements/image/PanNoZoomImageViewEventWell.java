package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Context;

/**
 * An image that fills its view and that a scroll pans to show the rest of it; it does not zoom.
 */
public class PanNoZoomImageViewEventWell extends PanZoomImageViewEventWell {

	public PanNoZoomImageViewEventWell(Context context) {
		super(context);
	}

	@Override
	protected float baseScale(float viewWidth, float viewHeight, float pictureWidth, float pictureHeight) {
		// Max, not min: the picture covers the view and overflows on one side, which is what a
		// scroll pans.
		return Math.max(viewWidth / pictureWidth, viewHeight / pictureHeight);
	}

	@Override
	protected float maxZoom() {
		return 1f;
	}
}
