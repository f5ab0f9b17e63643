/*
 * Checks the touch listener that swaps a color filter between pressed and released, and the
 * helpers that paint a view's background as a progress bar. The listener is driven with hand-made
 * motion events. Its filter is read back from the background, or from the image of an image view
 * that has no background. The progress backgrounds are read back as layer drawables.
 */
package com.ralvavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ButtonUtilsTest {

    private final Context _context = RuntimeEnvironment.getApplication();

    @Test
    public void filterTouchListenerTintsWhilePressed() {
        ColorFilter normal = new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
        ColorFilter pressed = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        View.OnTouchListener listener = ButtonUtils.getFilterTouchListener(normal, pressed);

        View button = new View(_context);
        button.setBackground(new ColorDrawable(Color.GRAY));
        button.setPadding(1, 2, 3, 4);
        // Returning false leaves the event to the view itself, so its own press and click handling
        // still run; the padding set before survives the filter change.
        assertEquals(false, listener.onTouch(button, touch(MotionEvent.ACTION_DOWN)));
        assertSame(pressed, button.getBackground().getColorFilter());
        assertEquals(1, button.getPaddingLeft());
        assertEquals(4, button.getPaddingBottom());
        listener.onTouch(button, touch(MotionEvent.ACTION_MOVE));
        assertSame(pressed, button.getBackground().getColorFilter());
        // A cancel counts as a release and restores the normal filter.
        listener.onTouch(button, touch(MotionEvent.ACTION_CANCEL));
        assertSame(normal, button.getBackground().getColorFilter());

        // Without a background, an image view takes the filter on its image; the default release
        // filter is none.
        ImageView image = new ImageView(_context);
        View.OnTouchListener defaultListener = ButtonUtils.getFilterTouchListener();
        defaultListener.onTouch(image, touch(MotionEvent.ACTION_DOWN));
        assertTrue(image.getColorFilter() instanceof PorterDuffColorFilter);
        defaultListener.onTouch(image, touch(MotionEvent.ACTION_UP));
        assertNull(image.getColorFilter());
    }

    @Test
    public void progressBackgroundsClipTheBarToTheProgress() {
        View bar = new View(_context);
        ButtonUtils.drawProgressBarBackground(_context, bar, "#336699", android.R.color.holo_green_dark, 45);
        LayerDrawable layers = (LayerDrawable) bar.getBackground();
        assertEquals(2, layers.getNumberOfLayers());
        // The string color has no alpha, so it is read as opaque: 0xFF336699.
        assertEquals(0xFF336699, ((ColorDrawable) layers.getDrawable(0)).getColor());
        // ClipDrawable levels run from 0 to 10000, so 45 percent is level 4500.
        assertEquals(4500, ((ClipDrawable) layers.getDrawable(1)).getLevel());

        ButtonUtils.drawProgressBarBackground(_context, bar, android.R.color.black, android.R.color.white, 150);
        // 150 is beyond 100 and gives the top level, 10000.
        assertEquals(10000, ((LayerDrawable) bar.getBackground()).getDrawable(1).getLevel());

        ButtonUtils.drawProgressBar9patchBackground(_context, bar, android.R.color.white, -5);
        layers = (LayerDrawable) bar.getBackground();
        assertEquals(1, layers.getNumberOfLayers());
        // The 9-patch variant has a single layer, and -5 gives level 0.
        assertEquals(0, layers.getDrawable(0).getLevel());
    }

    private static MotionEvent touch(int action) {
        // Down time and event time are 0, the touch is at 10, 10, and there is no meta state.
        return MotionEvent.obtain(0, 0, action, 10, 10, 0);
    }
}
