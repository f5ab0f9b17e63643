package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.content.Context;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.ArticlePagerPage;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.image.PanZoomImageViewEventWell;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

/**
 * A screen of a pager of images: one image element as large as the screen.
 */
public class ImagesCollectionItem extends FrameLayout implements ArticlePagerPage {

	private final LEImage image;
	private final int pagerIndex;
	private boolean loaded;

	public ImagesCollectionItem(Context context, LEImageDescription description, LEImage.DisplayMode displayMode, boolean bestQualityKept, int pagerIndex) {
		super(context);
		this.pagerIndex = pagerIndex;
		image = new LEImage(context, displayMode);
		image.setBestQualityKept(bestQualityKept);
		image.setLayoutElementDescription(description);
		addView(image);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		image.setBounds(new Constants.Rect(0, 0, w, h));
	}

	/** Shows the image, once. */
	public void load() {
		if (!loaded) {
			loaded = true;
			image.loadManually();
		}
	}

	/** Drops the image; it can be loaded again. */
	public void release() {
		if (loaded) {
			loaded = false;
			image.unload();
			image.destroy();
		}
	}

	public LEImage getLEImage() {
		return image;
	}

	public PanZoomImageViewEventWell getPanZoomImageViewEventWell() {
		return image.getPanZoomImageViewEventWell();
	}

	public int getPagerIndex() {
		return pagerIndex;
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
