/*
 * Shows one gallery group's name in a dark, single-line label whose width is measured from how
 * many of the gallery's images belong to that group. The width is read from the shared
 * GalleryController at measure time, so updateModel requests a new layout whenever the group
 * changes.
 */
package com.ralvavan.dp.reader.gallery;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.ralvavan.utils.adapter.AFItem;

/**
 * The name of a group of the gallery, as wide as its thumbnails in the thumbnails strip, so that
 * the two strips scroll together.
 */
public class GroupGalleryItem extends AFItem {

    private final TextView _nameView;
    private String _group;

    public GroupGalleryItem(Context context) {
        super(context);
        setBackgroundColor(Color.argb(160, 40, 40, 40));
        _nameView = new TextView(context);
        _nameView.setTextColor(Color.WHITE);
        _nameView.setSingleLine();
        _nameView.setGravity(Gravity.CENTER_VERTICAL);
        _nameView.setPadding(ImageGalleryItem.MARGIN, 0, ImageGalleryItem.MARGIN, 0);
        addView(_nameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void updateModel(Object model) {
        _group = (String) model;
        _nameView.setText(_group);
        // The measured width depends on the group, so a recycled item must be measured again.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        GalleryController controller = GalleryController.getInstance();
        int width = 0;
        // With no controller or no images, the width stays 0. If _group is not among getGroups,
        // indexOf gives -1 and only images whose group index is -1 are counted.
        if (controller != null && !controller.getGallery().getImageCollection().isEmpty()) {
            int group = controller.getGroups().indexOf(_group);
            int count = 0;
            for (int i = 0; i < controller.getGallery().getImageCollection().size(); i++) {
                if (controller.getGroupIndex(i) == group) {
                    count++;
                }
            }
            // Each image gets an equal integer share of the strip's width, divided before
            // multiplying: with getImagesWidth 1000, 8 images and 3 in this group, 1000 / 8 = 125,
            // and 125 times 3 gives 375 px.
            width = controller.getImagesWidth() / controller.getGallery().getImageCollection().size() * count;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }
}
