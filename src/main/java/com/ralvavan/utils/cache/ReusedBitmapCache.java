package com.ralvavan.utils.cache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Bitmaps kept for reuse as decode targets while a document is open.
 */
public class ReusedBitmapCache {

    private static final List<Bitmap> sBitmaps = new ArrayList<Bitmap>();

    /**
     * Recycles the kept bitmaps and forgets them, when the document closes.
     */
    public static synchronized void releaseInstance() {
        for (Bitmap bitmap : sBitmaps) {
            // Recycled bitmaps can no longer be drawn, so nothing may still use them after this
            // call.
            bitmap.recycle();
        }
        sBitmaps.clear();
    }
}
