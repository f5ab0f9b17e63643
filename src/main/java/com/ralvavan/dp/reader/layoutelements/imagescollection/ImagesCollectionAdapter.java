package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.widget.pager.adapter.BasePagerAdapter;

import java.util.List;

/**
 * The screens of a pager of images, one ImagesCollectionItem an image; the screens at and next to
 * the position the pager opens on load their picture first. The images have no page, hence no
 * page transition.
 */
public class ImagesCollectionAdapter extends BasePagerAdapter {

	private final Context context;
	private final List<LEImageDescription> images;
	private final LEImage.DisplayMode displayMode;
	private final boolean bestQuality;
	/**
	 * defaultPosition starts at 0. currentPosition -1 means unset, so the default is used.
	 */
	private int defaultPosition;
	private int currentPosition = -1;

	/**
	 * @param bestQuality true: the image files rather than their thumbnails, as a full screen shows
	 */
	public ImagesCollectionAdapter(Context context, List<LEImageDescription> images, LEImage.DisplayMode displayMode, boolean bestQuality) {
		this.context = context;
		this.images = images;
		this.displayMode = displayMode;
		this.bestQuality = bestQuality;
	}

	/** The position the pager opens on when no current position is set (-1: none). */
	public void setDefaultPosition(int defaultPosition) {
		this.defaultPosition = defaultPosition;
	}

	/** The position the pager opens on. */
	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it was made for this same position, since an item
		// keeps its index and picture.
		ImagesCollectionItem item = convertView instanceof ImagesCollectionItem && ((ImagesCollectionItem) convertView).getPagerIndex() == position
				? (ImagesCollectionItem) convertView : new ImagesCollectionItem(context, images.get(position), displayMode, bestQuality, position);
		// Loads the picture only for screens at or next to the current position, or the default
		// one when none is set.
		item.showIfNear(currentPosition >= 0 ? currentPosition : defaultPosition);
		return item;
	}

	@Override
	public Page getPage(Context context, int screenIndex) {
		return null;
	}
}
