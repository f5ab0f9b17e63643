/*
 * Wraps one page's LayoutContainer as a pager screen and lays a loading overlay over it. The
 * overlay is added when a different page is set or the screen is recycled, and removed when the
 * pager activates the screen. Gestures made on the screen go to the container first.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.engine.navigation.overlay.OverlayFactory;
import com.ralvavan.dp.reader.model.Page;

/**
 * The screen of a page: its LayoutContainer, under the overlay of the factory set for the reader
 * while the page is not loaded.
 */
public class LayoutPagerPage extends Pager.Screen {

	/**
	 * Shared by every instance, so a factory set later only reaches screens that set a page or
	 * recycle after it is set.
	 */
	private static OverlayFactory overlayFactory;

	private final LayoutContainer layoutContainer;
	private View overlay;
	private int pagerIndex;

	public static void setOverlayFactory(OverlayFactory factory) {
		overlayFactory = factory;
	}

	public LayoutPagerPage(Context context) {
		super(context);
		layoutContainer = new LayoutContainer(context);
		addView(layoutContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setPagerIndex(int pagerIndex) {
		this.pagerIndex = pagerIndex;
	}

	public void setPage(Page page) {
		// Setting the same page again does nothing, so an activated screen keeps its overlay
		// removed.
		if (layoutContainer.getPageModel() != page) {
			layoutContainer.setPageModel(page);
			showOverlay();
		}
	}

	private void showOverlay() {
		// At most one overlay at a time; with no factory, no overlay is shown.
		if (overlay == null && overlayFactory != null) {
			overlay = overlayFactory.createOverlay(getContext());
			addView(overlay);
		}
	}

	@Override
	public Pager getPager() {
		return null;
	}

	@Override
	public LayoutContainer getLayoutContainer() {
		return layoutContainer;
	}

	@Override
	void activate() {
		layoutContainer.activate(TransitionType.NONE);
		if (overlay != null) {
			// The page is shown now, so its loading overlay goes.
			removeView(overlay);
			overlay = null;
		}
	}

	@Override
	void deactivate() {
		layoutContainer.deactivate(TransitionType.NONE);
	}

	@Override
	void recycle() {
		layoutContainer.destroy();
		showOverlay();
	}

	@Override
	GestureEngine getEventWell() {
		return layoutContainer;
	}
}
