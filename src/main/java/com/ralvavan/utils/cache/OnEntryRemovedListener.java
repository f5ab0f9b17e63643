package com.ralvavan.utils.cache;

import android.graphics.Bitmap;

/**
 * Told when a cache entry it asked for leaves the cache.
 */
public interface OnEntryRemovedListener {

    /**
     * @param evicted  true when the cache dropped it to make room, false when it was removed or
     *                 replaced
     * @param oldValue the bitmap that left
     * @param newValue the bitmap that replaced it, or null
     */
    void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue);
}
