/*
 * Exercises the sliding panel inside a 300 x 200 window: it starts hidden, shows its content over
 * the right half, closes on a tap beside the content, toggles, and reports each change to its
 * listener in order. The decorated variant is checked for the wrapper it builds around the content
 * and for the dark background it sets while shown. Each show or hide is followed by settle, so the
 * slide has finished before positions are read.
 */
package com.ralvavan.framework.utils.widgets.sliding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.ralvavan.dp.reader.SampleReader.idle;
import static com.ralvavan.dp.reader.SampleReader.tap;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlidingViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Lets the slide run its course, with the two scroll steps that drawing would take. */
    private static void settle(SlidingView panel) {
        idle(300);
        panel.computeScroll();
        panel.computeScroll();
    }

    @Test
    public void panelIsShownHiddenToggledAndClosedByATapOutside() {
        final List<Boolean> states = new ArrayList<>();
        SlidingView panel = new SlidingView(activity);
        FrameLayout content = new FrameLayout(activity);
        panel.setContentView(content);
        panel.addStateChangedListener(new SlidingView.OnSlidingViewStateChangedListener() {
            @Override
            public void onSlidingViewStateChanged(boolean shown) {
                states.add(shown);
            }
        });
        activity.setContentView(panel, new ViewGroup.LayoutParams(300, 200));
        settle(panel);
        assertEquals(View.GONE, panel.getVisibility());

        panel.show();
        settle(panel);
        assertTrue(panel.isShown());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(0, panel.getScrollX());
        // The content takes the right half
        assertEquals(150, content.getLeft());
        assertEquals(150, content.getWidth());

        // A tap on the content keeps it, a tap beside it closes it
        tap(panel, 200, 100);
        assertTrue(panel.isShown());
        // x = 200 falls inside the content, which spans 150 to 300, while x = 50 falls in the
        // uncovered left half.
        tap(panel, 50, 100);
        settle(panel);
        assertFalse(panel.isShown());
        // Hiding scrolls by -150, the content's width, which moves the content from 150 to 300,
        // just past the right edge.
        assertEquals(-150, panel.getScrollX());
        assertEquals(View.GONE, panel.getVisibility());

        panel.toggle();
        settle(panel);
        assertTrue(panel.isShown());
        // The first false comes before show is called, while the panel starts hidden; the rest
        // come from show, the closing tap and the toggle.
        assertEquals(Arrays.asList(false, true, false, true), states);
    }

    @Test
    public void decoratedPanelWrapsItsContentWithAShadowAndDarkensBehindIt() {
        DecoratedSlidingView panel = new DecoratedSlidingView(activity);
        panel.setSlidingSide(Gravity.LEFT);
        FrameLayout content = new FrameLayout(activity);
        panel.setContentView(content);
        // The panel hands back a wrapper that holds the given view first and one more child after
        // it.
        LinearLayout wrapper = (LinearLayout) panel.getContentView();
        assertSame(content, wrapper.getChildAt(0));
        assertEquals(2, wrapper.getChildCount());
        activity.setContentView(panel, new ViewGroup.LayoutParams(300, 200));
        settle(panel);

        panel.show();
        settle(panel);
        // 0x90000000 is black at alpha 0x90, which is 144 out of 255; hiding sets it to fully
        // transparent.
        assertEquals(0x90000000, ((ColorDrawable) panel.getBackground()).getColor());
        // With the panel on the left side, the wrapper starts at the panel's left edge.
        assertEquals(0, wrapper.getLeft());

        panel.hide();
        settle(panel);
        assertEquals(0, ((ColorDrawable) panel.getBackground()).getColor());
        assertEquals(View.GONE, panel.getVisibility());
    }
}
