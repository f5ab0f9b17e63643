/*
 * Builds ImageGalleryItem rows over a list of image descriptions through the generic adapter, and
 * hands each row the current double-tap listener as it is bound.
 */
package com.ralvavan.dp.reader.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.List;

/**
 * The thumbnails of the gallery's images; their double taps go to the listener given.
 */
public class ImageGalleryAdapter extends AFGenAdapter<LEImageDescription> {

    private GalleryItemListener _galleryItemListener;

    public ImageGalleryAdapter(Context context, List<LEImageDescription> images, Class<ImageGalleryItem> itemViewClass) {
        super(context, images, itemViewClass);
    }

    public void setGalleryItemListener(GalleryItemListener listener) {
        _galleryItemListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageGalleryItem item = (ImageGalleryItem) super.getView(position, convertView, parent);
        // Set on each bind, so recycled rows take the latest listener; rows already on screen keep
        // the old one until they are bound again.
        item.setGalleryItemListener(_galleryItemListener);
        return item;
    }
}
