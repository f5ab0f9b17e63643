/*
 * Tests of TiledImageView's tile management, using a fake TileSource that records which tiles it
 * holds (decoded and not yet recycled) and how many decodes ran. Each view is laid out in a plain
 * activity. awaitDecodes then waits for the background decodes and idles the main looper before
 * the held set is compared with the expected tile range. The tests cover the visible range plus
 * its margin, releases after a pan or resize, and an adapter being replaced while a decode is
 * blocked.
 */
package com.ralvavan.framework.utils.widgets.tiledimage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TiledImageViewTest {

    /** A 640 x 640 image in tiles of 64, decoded in the background. */
    static class Source implements TileSource {
        /**
         * Synchronized, because the javadoc above says decodes run in the background while the
         * test reads the set on its own thread. The counter is atomic for the same reason.
         */
        final Set<String> held = Collections.synchronizedSet(new HashSet<String>());
        final AtomicInteger decoded = new AtomicInteger();

        @Override
        public int getRowCount() {
            return 640;
        }

        @Override
        public int getColumnCount() {
            return 640;
        }

        @Override
        public boolean isTileCached(int column, int row) {
            // Never cached, so every tile in range must go through decodeTile and be counted.
            return false;
        }

        @Override
        public Bitmap decodeTile(int column, int row) {
            held.add(column + "," + row);
            decoded.incrementAndGet();
            return Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void recycleTile(int column, int row, Bitmap bitmap) {
            held.remove(column + "," + row);
        }
    }

    /**
     * The bounds are inclusive. For example, tiles(0, 0, 3, 3) gives the 16 keys from "0,0" to
     * "3,3".
     */
    private static Set<String> tiles(int left, int top, int right, int bottom) {
        Set<String> tiles = new HashSet<>();
        for (int column = left; column <= right; column++) {
            for (int row = top; row <= bottom; row++) {
                tiles.add(column + "," + row);
            }
        }
        return tiles;
    }

    private static void awaitDecodes(Source source, int count) throws InterruptedException {
        // Polls for up to 500 × 10 ms, about 5 s. It does not fail on timeout; the assertions that
        // follow do.
        for (int i = 0; i < 500 && source.decoded.get() < count; i++) {
            Thread.sleep(10);
        }
        // The extra sleep and the idle of the main looper let work posted back from the decodes
        // run before the test compares the sets.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imageIsDecodedByVisibleTilesPlusOneAndReleasesTheRestWhenPannedOrResized() throws Exception {
        final Source source = new Source();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TiledImageView view = new TiledImageView(activity);
        view.setAdapter(adapter(source));
        activity.setContentView(view, new ViewGroup.LayoutParams(128, 128));
        shadowOf(Looper.getMainLooper()).idle();

        // 128 px show tiles 0 and 1 on each axis; the range reaches one tile past the next edge
        awaitDecodes(source, 16);
        assertEquals(tiles(0, 0, 3, 3), source.held);
        final int[] drawn = {0};
        // The canvas counts drawBitmap calls, so 16 means each held tile is drawn once.
        view.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                drawn[0]++;
            }
        });
        assertEquals(16, drawn[0]);

        // 192 px is three 64 px tiles. The held range moves to columns 2 to 6, so the 12 tiles of
        // columns 4 to 6 are decoded, and columns 0 and 1 are recycled.
        view.pan(192, 0);
        awaitDecodes(source, 16 + 12);
        assertEquals(tiles(2, 0, 6, 3), source.held);

        // A new size drops every tile, the last row and column too, and loads the new range whole
        view.layout(0, 0, 192, 192);
        awaitDecodes(source, 16 + 12 + 25);
        assertEquals(tiles(0, 0, 4, 4), source.held);
        assertEquals(16 + 12 + 25, source.decoded.get());
    }

    @Test
    public void oneColumnImagePansRowByRowAndANewImageAtTheSameSizeShowsWhileTheOldOnesLateTileIsRecycled() throws Exception {
        // A column count of 64 leaves the range with one column, column 0.
        final Source column = new Source() {
            @Override
            public int getColumnCount() {
                return 64;
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TiledImageView view = new TiledImageView(activity);
        view.setAdapter(adapter(column));
        activity.setContentView(view, new ViewGroup.LayoutParams(64, 128));
        shadowOf(Looper.getMainLooper()).idle();
        awaitDecodes(column, 4);
        // At 128 px high, rows 0 to 3 are held, four tiles in the single column.
        assertEquals(tiles(0, 0, 0, 3), column.held);

        // Only the rows coming in are decoded, and the row gone is released
        view.pan(0, 128);
        awaitDecodes(column, 6);
        assertEquals(tiles(0, 1, 0, 5), column.held);
        assertEquals(6, column.decoded.get());

        // An image whose decode is still running when a third one replaces it
        final CountDownLatch decoding = new CountDownLatch(1);
        // Each decode blocks on the latch, so the first tile is still decoding when the next
        // adapter takes over.
        final Source slow = new Source() {
            @Override
            public Bitmap decodeTile(int column, int row) {
                try {
                    decoding.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.decodeTile(column, row);
            }
        };
        view.setAdapter(adapter(slow));
        shadowOf(Looper.getMainLooper()).idle();
        Source next = new Source();
        view.setAdapter(adapter(next));
        shadowOf(Looper.getMainLooper()).idle();
        // The late decode is released only after "next" is in place, so its tile comes back for an
        // image that is no longer shown.
        decoding.countDown();
        awaitDecodes(next, 12);
        // At 64 px wide with a full-width source, columns 0 to 2 and rows 0 to 3 are held, which
        // is 12 tiles.
        assertEquals(tiles(0, 0, 2, 3), next.held);
        // The late tile of the replaced source was recycled, so that source holds nothing.
        assertEquals(Collections.emptySet(), slow.held);
    }

    /**
     * The adapter ignores the tile size and density it is given, and returns the given source
     * every time.
     */
    private static TiledImageAdapter adapter(final Source source) {
        return new TiledImageAdapter() {
            @Override
            public TileSource createTileSource(int tileSize, float density) {
                return source;
            }
        };
    }
}
