/*
 * Builds the tile source for a given tile size and screen density.
 */
package com.ralvavan.framework.utils.widgets.tiledimage;

import android.support.annotation.NonNull;

public interface TiledImageAdapter
{

    @NonNull
    TileSource createTileSource(int tileSize, float density);

}
