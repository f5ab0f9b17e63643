/*
 * Declares what a tiled view needs from an image: two size counts, a cache check, decoding one
 * tile into a possibly null bitmap, and taking bitmaps back for recycling.
 */
package com.ralvavan.framework.utils.widgets.tiledimage;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

/**
 * Interface describing tiles decode and update operations
 */
public interface TileSource
{

    int getRowCount();

    int getColumnCount();

    @UiThread
    boolean isTileCached(int column, int row);

    @Nullable
    Bitmap decodeTile(int column, int row);

    @UiThread
    void recycleTile(int column, int row, @NonNull Bitmap bitmap);

}
