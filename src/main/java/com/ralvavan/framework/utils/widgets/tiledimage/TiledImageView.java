/*
 * A View that shows a large image as a grid of tiles and decodes only the tiles around the visible
 * area. setAdapter builds a TileGrid from the adapter's TileSource; onLayout sizes each grid to
 * the view and resumes it, and pan moves every grid. Each grid keeps an inclusive range of loaded
 * tiles. When that range changes, updateVisibleTiles releases the tiles that left it and loads the
 * ones that entered it. Cached tiles decode at once on the UI thread; the others decode on the
 * executor and are posted back to the UI thread. onDraw paints the previous grid, if any, under
 * the current one until the current one has no pending loads.
 */
package com.ralvavan.framework.utils.widgets.tiledimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextPaint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Simple image view base that can support large bitmaps by splitting them in tiles
 */
public class TiledImageView extends View
{
    public static final String TAG = TiledImageView.class.getSimpleName();

    protected TiledImageAdapter adapter;

    /**
     * Default paint used for every tile bitmap drawn.
     */
    private Paint bitmapPaint = new Paint();
    private Paint debugPaint = new TextPaint()
    {
        {
            setColor(Color.GREEN);
            setTextSize(32);
        }
    };

    /**
     * Read both when a grid builds its tiles and each time its visible range is computed, so the
     * two agree only while this value stays the same.
     */
    protected int tileSize = 64;
    protected boolean enabled = true;
    protected float scale = 1;

    /**
     * Null until setAdapter runs; onDraw draws nothing while it is null.
     */
    protected TileGrid grid = null;
    protected TileGrid previousGrid = null;

    /**
     * Every grid that layout, pan and releaseAllTiles walk; setAdapter empties it and adds only
     * the new grid.
     */
    protected List<TileGrid> grids = new ArrayList<>();

    /**
     * Pending decode tasks; releaseTile takes a task out of this queue by its Runnable, so a tile
     * that leaves the range before its decode starts is never decoded.
     */
    protected final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Runs tile decodes off the UI thread; with no core threads, idle workers end after five
     * seconds.
     */
    protected final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 5, 5, TimeUnit.SECONDS, taskQueue);

    public TiledImageView(Context context)
    {
        super(context);

    }

    public void setAdapter(@NonNull TiledImageAdapter adapter)
    {
        this.adapter = adapter;

        // Must run before grids.clear(), because it walks the old grids and hands their bitmaps
        // back to the sources that decoded them.
        releaseAllTiles();
        grids.clear();

        previousGrid = null;
        // The new grid starts paused with empty bounds, so none of its tiles load until onLayout
        // resumes it.
        grid = new TileGrid(adapter.createTileSource(tileSize, getResources().getDisplayMetrics().density));
        grids.add(grid);

        // Leads to onLayout, which resumes the paused grid even when the view size has not
        // changed.
        requestLayout();

    }

    @Nullable
    public TiledImageAdapter getAdapter()
    {
        return adapter;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // re-create tiles
        if (changed || (grid != null && grid.paused))
        {
            // A changed layout, or a grid not resumed yet (an adapter set at the same size),
            // resizes every grid not marked layoutFixed to the view size, then reloads its visible
            // tiles.
            for (int i = 0, size = grids.size(); i < size; i++)
            {
                TileGrid grid = grids.get(i);
                if (grid.layoutFixed)
                    continue;

                // Releasing first resets the loaded range to empty, so resume loads the whole
                // range for the new size rather than a difference.
                grid.releaseTiles();
                // getTileRange turns these bounds, starting at 0,0 and as large as the view, into
                // the grid's visible tile range.
                grid.bounds.set(0, 0, right - left, bottom - top);
                grid.resume();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // nothing to draw until an adapter is set
        if (grid == null)
            return;

        // The previous grid is drawn first so that the current grid's finished tiles paint over it
        // while any tile in the current range is still decoding.
        if (previousGrid != null && !grid.allTilesLoaded())
        {
            previousGrid.drawTiles(canvas);
        }

        grid.drawTiles(canvas);
    }

    /**
     * Pan the image view
     *
     * @param dx
     * @param dy
     */
    public void pan(float dx, float dy)
    {
        // Each grid moves its bounds by dx,dy and its matrix by -dx,-dy; pan(10, 0) shows image
        // columns 10 to width+10 and draws tiles 10 pixels further left.
        for (int i = 0, size = grids.size(); i < size; i++)
        {
            TileGrid grid = grids.get(i);
            grid.translate(dx, dy);
        }

        // Redraws everything with the new matrices; tiles decoded later invalidate only their own
        // area.
        invalidate();
    }

    protected void releaseAllTiles()
    {
        for (int i = 0, size = grids.size(); i < size; i++)
        {
            TileGrid grid = grids.get(i);
            grid.releaseTiles();
        }
    }

    /**
     * One tile set for a single TileSource, with its visible bounds, a matrix from image to view
     * coordinates and the range of tiles currently loaded.
     */
    public class TileGrid
    {

        int rows;
        int columns;

        TileSource source;
        /**
         * Indexed as tiles[row][column], the reverse of the column,row order used by the load and
         * release methods.
         */
        Tile[][] tiles;
        /**
         * The visible part of the image in image coordinates; an empty rectangle, as before the
         * first layout, makes drawTiles draw nothing.
         */
        RectF bounds = new RectF();

        /**
         * Inclusive range of loaded tiles; 0,0,-1,-1 means none, because right below left makes
         * every loop over it run zero times.
         */
        Rect tileRange = new Rect(0, 0, -1, -1);
        /**
         * Scratch rectangle that holds the previous range while updateVisibleTiles compares it
         * with the new one.
         */
        Rect newTileRange = new Rect();

        Matrix matrix = new Matrix();
        Matrix inverseMatrix = new Matrix();

        /**
         * Scratch rectangle used only inside posted runnables, which all run on the UI thread.
         */
        RectF tmpRect = new RectF();

        /**
         * A grid with this set keeps its bounds and tiles when the view is laid out.
         */
        boolean layoutFixed = false;
        /**
         * Starts true and is set again by releaseTiles; onLayout resumes the current grid while
         * this is set.
         */
        boolean paused = true;

        TileGrid(TileSource source)
        {
            this.source = source;

            // The column count is split into tiles of tileSize with rounding up: 130 with tileSize
            // 64 gives 2 full tiles plus 1, so 3 columns.
            columns = TileUtils.countTiles(source.getColumnCount(), tileSize);
            rows = TileUtils.countTiles(source.getRowCount(), tileSize);

            createTiles();
        }

        void createTiles()
        {
            tiles = new Tile[rows][columns];
            for (int j = 0; j < rows; j++)
            {
                Tile[] tileRow = tiles[j];

                for (int i = 0; i < columns; i++)
                {
                    tileRow[i] = new Tile();

                    // Column i spans i*tileSize to (i+1)*tileSize, cut at width-1; with width 130
                    // the last column spans 128 to 129.
                    computeTileBounds(tileRow[i].bounds, i, j);
                }
            }
        }

        void drawTiles(@NonNull Canvas canvas)
        {
            if (bounds.isEmpty())
                return;

            // Saving and restoring to this count keeps the grid's matrix from reaching the next
            // grid drawn on the same canvas.
            final int save = canvas.save();

            canvas.concat(matrix);

            for (int j = tileRange.top, maxRow = tileRange.bottom; j <= maxRow; j++)
            {
                for (int i = tileRange.left, maxColumn = tileRange.right; i <= maxColumn; i++)
                {
                    Tile tile = tiles[j][i];

                    if (tile.bitmap == null)
                        continue;

                    // The range holds a one-tile margin on each side, so tiles outside the clip
                    // are skipped here.
                    if (!canvas.quickReject(tile.bounds, Canvas.EdgeType.BW))
                    {
                        canvas.drawBitmap(tile.bitmap, null, tile.bounds, bitmapPaint);
                    }
                }
            }

            canvas.restoreToCount(save);
        }

        /**
         * Only a pending load task counts as not loaded; a tile whose decode returned null still
         * counts as loaded.
         */
        boolean allTilesLoaded()
        {
            for (int j = tileRange.top, maxRow = tileRange.bottom; j <= maxRow; j++)
            {
                for (int i = tileRange.left, maxColumn = tileRange.right; i <= maxColumn; i++)
                {
                    Tile tile = tiles[j][i];

                    if (tile.loadTask != null)
                        return false;
                }
            }

            return true;
        }

        @UiThread
        void releaseTiles()
        {
            // Marks the grid so the next onLayout resizes and resumes it.
            paused = true;

            for (int j = tileRange.top, maxRow = tileRange.bottom; j <= maxRow; j++)
            {
                for (int i = tileRange.left, maxColumn = tileRange.right; i <= maxColumn; i++)
                {
                    releaseTile(i, j);
                }
            }
            // Nothing is loaded any more, so the next resume loads the whole visible range.
            tileRange.set(0, 0, -1, -1);
        }

        @UiThread
        void resume()
        {
            // Loads the whole visible range, since releaseTiles left the loaded range empty.
            paused = false;
            updateVisibleTiles();
        }

        void translate(float dx, float dy)
        {
            // Moving the bounds and the matrix in opposite directions keeps each tile drawn at its
            // image position minus the pan.
            bounds.offset(dx, dy);
            matrix.postTranslate(-dx, -dy);

            updateVisibleTiles();
        }

        @UiThread
        void updateVisibleTiles()
        {
            // Copies the old range out before tileRange is overwritten; from here on, newTileRange
            // holds the old range.
            newTileRange.set(tileRange);
            // Each edge is divided by tileSize, rounded and widened by one tile, then clamped: a
            // view 480 wide with tileSize 64 gives columns 0 to round(7.5)+1 = 9.
            TileUtils.getTileRange(tileRange, bounds, tileSize, columns, rows);

            // An old range ending before it starts means nothing was loaded yet, so every visible
            // tile is requested. A range one tile wide or high is not empty: both ends are included.
            if (newTileRange.right < newTileRange.left)
            {
                // load every tile
                for (int j = tileRange.top, maxRow = tileRange.bottom; j <= maxRow; j++)
                {
                    for (int i = tileRange.left, maxColumn = tileRange.right; i <= maxColumn; i++)
                    {
                        loadTile(i, j);
                    }
                }
            }
            else if (!newTileRange.equals(tileRange))
            {
                // first releases the now removed tiles
                for (int j = newTileRange.top, maxRow = newTileRange.bottom; j <= maxRow; j++)
                {
                    // Releases old tiles outside the new range; moving from columns 0-9 to 1-10
                    // releases column 0 here and loads column 10 below, and equal ranges change
                    // nothing.
                    for (int i = newTileRange.left, maxColumn = newTileRange.right; i <= maxColumn; i++)
                    {
                        if (j >= tileRange.top && j <= tileRange.bottom &&
                                i >= tileRange.left && i <= tileRange.right)
                            continue;

                        releaseTile(i, j);
                    }
                }

                // then load the new tiles
                for (int j = tileRange.top, maxRow = tileRange.bottom; j <= maxRow; j++)
                {
                    // Loads only tiles that were outside the old range, so tiles kept from the old
                    // range are neither decoded again nor queued twice.
                    for (int i = tileRange.left, maxColumn = tileRange.right; i <= maxColumn; i++)
                    {
                        if (j >= newTileRange.top && j <= newTileRange.bottom &&
                                i >= newTileRange.left && i <= newTileRange.right)
                            continue;

                        loadTile(i, j);
                    }
                }
            }
        }

        @UiThread
        void loadTile(final int column, final int row)
        {
            final Tile tile = tiles[row][column];

            // A tile already queued or decoding is not queued again.
            if (tile.loadTask != null)
                return;

            // Cached tiles decode right away on the UI thread and get no task, so allTilesLoaded
            // treats them as done at once.
            if (source.isTileCached(column, row))
            {
                tile.bitmap = source.decodeTile(column, row);
            }
            else
            {
                tile.loadTask = new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // Kept so that the posted result can check whether this task still belongs
                        // to the tile.
                        final Runnable task = this;
                        final Bitmap bitmap = source.decodeTile(column, row);

                        // Hands the decoded bitmap to the UI thread, where every change to a
                        // tile's fields is made.
                        post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                // A tile released (or asked again) while it decoded drops the result.
                                if (tile.loadTask != task)
                                {
                                    if (bitmap != null)
                                        source.recycleTile(column, row, bitmap);
                                    return;
                                }

                                tile.bitmap = bitmap;

                                // flag load task as done
                                tile.loadTask = null;

                                // refresh content
                                tmpRect.set(tile.bounds);
                                // Maps the tile's image bounds through the matrix so only its area
                                // on screen is redrawn.
                                matrix.mapRect(tmpRect);
                                invalidate((int) tmpRect.left, (int) tmpRect.top, (int) tmpRect.right, (int) tmpRect.bottom);
                            }
                        });
                    }
                };

                executor.execute(tile.loadTask);
            }
        }

        @UiThread
        void releaseTile(int column, int row)
        {
            Tile tile = tiles[row][column];

            // first cancel the load task if enqueued
            if (tile.loadTask != null)
            {
                // Removing the task only stops it if it has not started; a running decode still
                // posts its result, which then finds the tile released and recycles it.
                executor.remove(tile.loadTask);
                tile.loadTask = null;
            }

            // then release the bitmap
            if (tile.bitmap != null)
            {
                // The bitmap goes back to the same source that decoded it.
                source.recycleTile(column, row, tile.bitmap);
                tile.bitmap = null;
            }
        }

        void computeTileBounds(@NonNull RectF bounds, int column, int row)
        {
            // Uses the source's column and row counts as the image width and height when placing
            // the tile.
            TileUtils.computeTileBounds(bounds, tileSize, column, row, source.getColumnCount(), source.getRowCount());
        }
    }

    /**
     * One tile's state: bitmap stays null until a decode result is set, and loadTask is non-null
     * only while a decode is queued or running and its result has not yet been applied.
     */
    class Tile
    {
        Bitmap bitmap;
        Runnable loadTask;

        RectF bounds = new RectF();
    }
}
