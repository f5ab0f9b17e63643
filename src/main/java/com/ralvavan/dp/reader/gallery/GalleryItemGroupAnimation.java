package com.ralvavan.dp.reader.gallery;

import android.view.animation.AlphaAnimation;

/**
 * Played on the group that comes to the start of the group strip: it lights up.
 */
public class GalleryItemGroupAnimation extends AlphaAnimation {

    public GalleryItemGroupAnimation() {
        // Fades from 40% to full opacity over 400 ms.
        super(0.4f, 1f);
        setDuration(400);
    }
}
