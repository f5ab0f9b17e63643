package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.engine.GestureEngine.GestureContext;
import com.ralvavan.dp.reader.engine.GestureEngine.GestureResult;
import com.ralvavan.dp.reader.engine.GestureEngine.GestureType;
import com.ralvavan.dp.reader.engine.navigation.ArticlePagerPage;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

/**
 * A screen of a pager of images: the image element of one image of a collection, filling the
 * screen. Its picture is loaded while the pager is on this screen or next to it, and dropped when
 * the pager is farther.
 */
public class ImagesCollectionItem extends FrameLayout implements ArticlePagerPage {

	private final LEImage leImage;
	private final int pagerIndex;
	private boolean loaded;

	/** Pan and pinch go to the picture; taps and double taps are left to the pager. */
	private final GestureEngine panZoomEventWell = new GestureEngine() {

		// Null while the LEImage has no pan-zoom view; isContainsGesture then declines the
		// gesture.
		private GestureEngine picture() {
			return leImage.getPanZoomImageViewEventWell();
		}

		@Override
		public boolean isContainsGesture(Constants.Point point) {
			return picture() != null && picture().isContainsGesture(point);
		}

		@Override
		public boolean beginGesture(GestureType type, GestureContext context, Constants.Point point) {
			// Double taps are declined here, so they neither zoom nor open the full screen.
			return type != GestureType.DoubleTap && picture().beginGesture(type, context, point);
		}

		@Override
		public boolean endGesture(GestureType type, GestureContext context) {
			return picture().endGesture(type, context);
		}

		@Override
		public GestureResult scale(float x, float y, float factor) {
			return picture().scale(x, y, factor);
		}

		@Override
		public GestureResult scrollHorizontal(MotionEvent event, float distance) {
			return picture().scrollHorizontal(event, distance);
		}

		@Override
		public GestureResult scrollVertical(MotionEvent event, float distance) {
			return picture().scrollVertical(event, distance);
		}

		@Override
		public boolean fling(float velocityX, float velocityY) {
			return picture().fling(velocityX, velocityY);
		}

		@Override
		public boolean isHandledScroll(GestureType type, GestureContext context) {
			return picture().isHandledScroll(type, context);
		}
	};

	private final PagerLayout.OnPageChangeListener pageChangeListener = new PagerLayout.OnPageChangeListener() {
		@Override
		public void onPageSelected(PagerLayout source, int index, GestureEngine src) {
			// Each selection re-checks nearness, loading or dropping the picture as the pager
			// moves.
			showIfNear(index);
		}

		@Override
		public void onPageDeselected(PagerLayout source, int index, GestureEngine src) {
		}
	};

	/**
	 * @param bestQuality true: the image file rather than its thumbnail
	 */
	ImagesCollectionItem(Context context, LEImageDescription image, LEImage.DisplayMode displayMode, boolean bestQuality, int pagerIndex) {
		super(context);
		this.pagerIndex = pagerIndex;
		leImage = new LEImage(context, displayMode);
		leImage.setBestQualityKept(bestQuality);
		leImage.setLayoutElementDescription(image);
		addView(leImage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Loads the picture when the pager is on this screen or next to it, else drops it. */
	void showIfNear(int index) {
		// Near means within one screen: index 4 covers items 3, 4 and 5.
		boolean near = Math.abs(index - pagerIndex) <= 1;
		if (near && !loaded) {
			// The flag keeps repeated selections from loading twice.
			loaded = true;
			leImage.loadManually();
		} else if (!near && loaded) {
			release();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Listens to page changes only when its direct parent is a PagerLayout.
		if (getParent() instanceof PagerLayout) {
			((PagerLayout) getParent()).addOnPageChangeListener(pageChangeListener);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removed on detach, so the pager stops notifying a screen no longer shown.
		if (getParent() instanceof PagerLayout) {
			((PagerLayout) getParent()).removeOnPageChangeListener(pageChangeListener);
		}
		super.onDetachedFromWindow();
	}

	public LEImage getLEImage() {
		return leImage;
	}

	public GestureEngine getPanZoomImageViewEventWell() {
		return panZoomEventWell;
	}

	public int getPagerIndex() {
		return pagerIndex;
	}

	/** Drops the picture. */
	public void release() {
		// Only a loaded picture is dropped, so a second release does nothing.
		if (loaded) {
			loaded = false;
			leImage.pause();
			leImage.unload();
			leImage.destroy();
			leImage.setImageBitmap(null);
		}
	}

	@Override
	public Pager getPager() {
		return null;
	}

	@Override
	public LayoutContainer getLayoutContainer() {
		return null;
	}
}
