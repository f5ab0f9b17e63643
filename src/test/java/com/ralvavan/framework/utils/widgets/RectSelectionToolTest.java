/*
 * Tests RectSelectionTool's geometry: touch drags that move or resize the selection inside its
 * surface, the minimum size, the kept aspect ratio, the darkening drawn around the selection, and
 * the default surface and selection once laid out. Each assertion depends on the state left by the
 * previous drag, so the steps must keep their order.
 */
package com.ralvavan.framework.utils.widgets;

import static org.junit.Assert.assertEquals;
import static com.ralvavan.dp.reader.SampleReader.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RectSelectionToolTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void selectionIsMovedAndResizedByTouchWithinItsRatioMinimumAndSurface() {
        // Surface 300 by 300 with a centred 100 by 100 selection.
        RectSelectionTool tool = new RectSelectionTool(activity, new Rect(0, 0, 300, 300), new Rect(100, 100, 200, 200), null);

        // Moved by its middle, and stopped at the edge of the surface
        touch(tool, 150, 150, 250, 150, true, false);
        // A drag from the middle by +100 shifts it to 200..300; the next drag of +80 would push it
        // past 300, so it stays put.
        assertEquals(new RectF(200, 100, 300, 200), tool.getSelection());
        touch(tool, 250, 150, 330, 150, true, false);
        assertEquals(new RectF(200, 100, 300, 200), tool.getSelection());

        // Resized by its left edge, never below the minimum size
        touch(tool, 200, 150, 150, 150, true, false);
        // Touching x 200 grabs the left edge; dragging it to 150 widens the selection to 150..300.
        assertEquals(new RectF(150, 100, 300, 200), tool.getSelection());
        tool.setMinimumRectSize(64);
        touch(tool, 150, 150, 280, 150, true, false);
        // Dragging the left edge to 280 would leave 20 px; the 64 px minimum stops it at 300 − 64
        // = 236.
        assertEquals(new RectF(236, 100, 300, 200), tool.getSelection());

        // With the ratio kept, the right edge drags the height along
        tool.setSelection(new Rect(100, 100, 250, 200));
        tool.setEnableKeepRatio(true);
        touch(tool, 250, 150, 280, 150, true, false);
        // The 150 by 100 selection keeps its 3:2 ratio: the right edge at 280 makes it 180 wide,
        // so 120 tall, grown evenly about the centre 150 to 90..210.
        assertEquals(new RectF(100, 90, 280, 210), tool.getSelection());

        // The outside is darkened once, by four rectangles
        final int[] darkened = {0};
        tool.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // Counts only rectangles drawn with the semi-transparent black paint of the
                // darkening; other drawing is ignored.
                darkened[0] += paint.getColor() == 0x99000000 ? 1 : 0;
            }
        });
        assertEquals(4, darkened[0]);
    }

    @Test
    public void defaultSurfaceAndSelectionAreInTheViewsOwnCoordinates() {
        // The 200 by 100 tool sits at margin 40, 20 in its parent; after layout its surface is
        // reported in its own coordinates, without the margins, and the default selection is the
        // centred half, 50..150 by 25..75.
        FrameLayout root = new FrameLayout(activity);
        RectSelectionTool tool = new RectSelectionTool(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 100);
        params.leftMargin = 40;
        params.topMargin = 20;
        root.addView(tool, params);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(new RectF(0, 0, 200, 100), tool.getAvailableSurface());
        assertEquals(new RectF(50, 25, 150, 75), tool.getSelection());
    }
}
