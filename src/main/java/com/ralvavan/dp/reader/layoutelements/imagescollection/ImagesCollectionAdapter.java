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
 * The screens of a pager of images, one image each, shown in a display mode; the images near the
 * current position (or the default one while none is set) are loaded as their screens are built.
 */
public class ImagesCollectionAdapter extends BasePagerAdapter {

	private final Context context;
	private final List<LEImageDescription> images;
	private final LEImage.DisplayMode displayMode;
	private final boolean bestQualityKept;
	private int defaultPosition;
	private int currentPosition = -1;

	/**
	 * @param bestQualityKept whether the images are read at their best quality rather than from their thumbnails
	 */
	public ImagesCollectionAdapter(Context context, List<LEImageDescription> images, LEImage.DisplayMode displayMode, boolean bestQualityKept) {
		this.context = context;
		this.images = images;
		this.displayMode = displayMode;
		this.bestQualityKept = bestQualityKept;
	}

	public void setDefaultPosition(int defaultPosition) {
		this.defaultPosition = defaultPosition;
	}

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
		ImagesCollectionItem item = convertView instanceof ImagesCollectionItem && ((ImagesCollectionItem) convertView).getPagerIndex() == position
				? (ImagesCollectionItem) convertView : new ImagesCollectionItem(context, images.get(position), displayMode, bestQualityKept, position);
		int shown = currentPosition >= 0 ? currentPosition : defaultPosition;
		if (Math.abs(position - shown) <= 1) {
			item.load();
		}
		return item;
	}

	/** Images have no page. */
	@Override
	public Page getPage(Context context, int position) {
		return null;
	}
}
