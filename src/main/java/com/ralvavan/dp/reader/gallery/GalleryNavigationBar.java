/*
 * Builds a horizontal bar of three equally wide, borderless white text buttons over a partly
 * see-through copy of the gallery's background color. The first button quits and the last opens
 * the details. The middle button depends on the mode passed in: mode 1 gets a button to the
 * thumbnails, and any other mode gets a button to the full screen images. Each tap is only
 * forwarded to the GalleryButtonListener given through setListener.
 */
package com.ralvavan.dp.reader.gallery;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.framework.utils.view.DensityUtils;

/**
 * The bar across the top of the gallery screens: close the gallery, and go to the other screens
 * (the full screen images from the thumbnails, the thumbnails from the full screen images, the
 * details from both).
 */
public class GalleryNavigationBar extends LinearLayout {

    /** The bar of the full screen images; 0 is the bar of the thumbnails screen. */
    private static final int MODE_FULLSCREEN = 1;

    /**
     * Receives every button tap; it is set after construction through setListener.
     */
    private GalleryButtonListener _listener;

    public GalleryNavigationBar(Context context, AVEGallery gallery, int mode) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Keeps the red, green and blue of the gallery's background color and replaces its alpha
        // with 200 out of 255, so whatever is under the bar shows through a little.
        setBackgroundColor(Color.argb(200, Color.red(gallery.getGalleryDescription().getBackgroundColor()),
                Color.green(gallery.getGalleryDescription().getBackgroundColor()), Color.blue(gallery.getGalleryDescription().getBackgroundColor())));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(40)));
        addButton(R.string.afdpreader_gallery_quit, new OnClickListener() {
            @Override
            public void onClick(View view) {
                _listener.onQuitButtonPressed();
            }
        });
        // Only the value 1 picks the thumbnails button; 0 or any other mode gets the full screen
        // button.
        if (mode == MODE_FULLSCREEN) {
            addButton(R.string.afdpreader_gallery_thumbnails, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    _listener.onGalleryButtonPressed();
                }
            });
        } else {
            addButton(R.string.afdpreader_gallery_fullscreen, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    _listener.onFullscreenButtonPressed();
                }
            });
        }
        addButton(R.string.afdpreader_gallery_detail, new OnClickListener() {
            @Override
            public void onClick(View view) {
                _listener.onDetailButtonPressed();
            }
        });
    }

    private void addButton(int text, OnClickListener onClickListener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(onClickListener);
        // Zero width with weight 1 makes the buttons share the bar's width evenly, a third each
        // for the three buttons.
        addView(button, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Must be called before the first tap, since the click handlers call the listener without a
     * null check.
     */
    public void setListener(GalleryButtonListener listener) {
        _listener = listener;
    }
}
