package com.ralvavan.framework.utils.widgets.tiledimage;

import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;

public class TileUtils
{

    /**
     * Number of tiles needed to cover a length, rounding up: 130 with a tile size of 64 gives 3.
     */
    public static int countTiles(int given, int tileSize)
    {
        return (given / tileSize) + (given % tileSize != 0 ? 1 : 0);
    }

    /**
     * Compute tile bounds and write the result in the given rectangle
     *
     * @param bounds     Rectangle the results will be written in
     * @param tileSize   Curent tile size
     * @param tileColumn Tile column
     * @param tileRow    Tile row
     * @param width      Image width
     * @param height     Image height
     */
    public static void computeTileBounds(@NonNull RectF bounds, int tileSize, int tileColumn, int tileRow, int width, int height)
    {
        if (tileSize <= 0 || width <= 0 || height <= 0 || tileColumn < 0 || tileRow < 0)
            throw new IllegalArgumentException("wrong params");

        // An index equal to the tile count still passes this check.
        if (tileColumn > countTiles(width, tileSize) || tileRow > countTiles(height, tileSize))
            throw new IndexOutOfBoundsException("tile index out of bounds");

        // The far edges are clamped to one less than the image size: a 100-wide image with size 64
        // gives column 1 the span 64 to 99.
        bounds.set(tileSize * tileColumn, tileSize * tileRow, Math.min(width - 1, tileSize * (tileColumn + 1)), Math.min(height - 1, tileSize * (tileRow + 1)));
    }

    /**
     * The range is widened by one tile on each side and clamped to the grid: bounds 0 to 200 with
     * size 64 and 10 columns give columns 0 to 4.
     */
    public static void getTileRange(@NonNull Rect range, @NonNull RectF bounds, int tileSize, int columns, int rows)
    {
        range.set(Math.max(0, Math.round(bounds.left / tileSize) - 1),
                Math.max(0, Math.round(bounds.top / tileSize) - 1),
                Math.min(columns - 1, Math.round(bounds.right / tileSize) + 1),
                Math.min(rows - 1, Math.round(bounds.bottom / tileSize) + 1));
    }

}
