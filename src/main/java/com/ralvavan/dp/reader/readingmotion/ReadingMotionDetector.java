package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Watches the part of a page on screen and tells its listener after each zoom or move.
 */
public class ReadingMotionDetector {

	private final LayoutContainer layoutContainer;
	private ReadingMotionDetectorListener listener;

	public ReadingMotionDetector(LayoutContainer layoutContainer) {
		this.layoutContainer = layoutContainer;
	}

	public void setListener(ReadingMotionDetectorListener listener) {
		this.listener = listener;
	}

	/** Tells the listener the part of the page on screen, in fractions of the page. */
	public void detect() {
		double width = layoutContainer.getContentWidth();
		double height = layoutContainer.getContentHeight();
		if (listener == null || width <= 0 || height <= 0) {
			return;
		}
		double x = Math.max(0, layoutContainer.getScrollX() - layoutContainer.getPageHorizontalPadding());
		double y = Math.max(0, layoutContainer.getScrollY() - layoutContainer.getPageVerticalPadding());
		listener.onVisibleRectChanged(layoutContainer, new Constants.Rect(x / width, y / height,
				Math.min(1, layoutContainer.getWidth() / width), Math.min(1, layoutContainer.getHeight() / height)));
	}
}
