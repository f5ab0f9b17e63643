package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;

/**
 * Puts the image on a blurred shadow that shows on its right and bottom sides.
 */
public class RightBottomShadowImageProcessor extends ShadowImageProcessor {

    @Override
    public Bitmap processImage(Bitmap bitmap) {
        // The image sits at the corner, and the shadow, shifted by the size, shows only to its
        // right and below.
        return drawWithShadow(bitmap, 0, 0, _shadowSize, _shadowSize, _shadowSize, _shadowSize);
    }
}
