package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Told which part of a page is on screen after the reader has zoomed or moved it, so that the
 * scene read can be found.
 */
public interface ReadingMotionDetectorListener {

	/**
	 * @param visibleRect the part on screen, in fractions of the page
	 */
	void onVisibleRectChanged(LayoutContainer layoutContainer, Constants.Rect visibleRect);
}
