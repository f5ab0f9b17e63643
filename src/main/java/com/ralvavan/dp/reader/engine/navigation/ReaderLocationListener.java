package com.ralvavan.dp.reader.engine.navigation;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;

/**
 * Told each time the reader shows another page: article, screen in the article and page in the
 * screen.
 */
public interface ReaderLocationListener {

	/**
	 * The location gives the article, the screen in it and the page in that screen, within this
	 * document.
	 */
	void onLocationChanged(PagePositionLocation location, AVEDocument document);

	/**
	 * What the reader answers to the tools that work on its pages.
	 */
	interface Callback {

		/**
		 * A region clipped from a page comes back: it is drawn from its place on screen into the
		 * element it was taken for, then back runs.
		 */
		void onClippedImageReady(Rect rect, String layoutElementId, Bitmap bitmap, Runnable back);
	}
}
