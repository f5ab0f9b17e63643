package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;

/**
 * Turns a loaded image into the one shown.
 */
public interface ImageProcessor {

    /**
     * @return a new bitmap made from the given one
     */
    Bitmap processImage(Bitmap bitmap);
}
