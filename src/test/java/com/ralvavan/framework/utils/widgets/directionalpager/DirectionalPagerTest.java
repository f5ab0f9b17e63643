/*
 * Tests DirectionalPager and Directional2DPager laid out at 300 by 200 in a plain activity. The
 * single pager is dragged with timed touch events and checked for snapping, cell entered and
 * exited callbacks, reuse of child views far from the start, and the cell order right to left. The
 * grid is scrolled to a column and row and checked for placement and the order of its 2D cell
 * callbacks. Both tests record callbacks in the shared events list.
 */
package com.ralvavan.framework.utils.widgets.directionalpager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvavan.framework.utils.view.LayoutDirectionUtils.LayoutDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirectionalPagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Records listener callbacks in the order they arrive, compared as a whole list at the end of
     * each test.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The fixed 300 by 200 size sets every cell size below; idling the main looper lets measure
     * and layout run before anything is asserted.
     */
    private void show(View view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 200));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** One event of a gesture, at its time: the slow drag below pauses between its steps, as SampleReader.touch's don't. */
    private void touch(View view, int action, float x, long time) {
        // Down time 0 and y 100 for every event; only the action, x and time vary, and the event
        // is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Returns null when no direct child shows the text, which the grid test uses to tell which
     * column pager holds a cell; every child is assumed to be a TextView.
     */
    private static View findCell(ViewGroup pager, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text.equals(((TextView) pager.getChildAt(i)).getText().toString())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void pagerSnapsToACellRecyclesItsViewsAndReadsRightToLeft() {
        final int[] created = {0};
        DirectionalPager pager = new DirectionalPager(activity);
        // Half the 300 px width gives 150 px cells, so cells 0 and 1 fill the view and the last
        // visible position is 1.
        pager.setCellRatio(0.5f);
        pager.setAdapter(new ArrayAdapter<String>(activity, 0, Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) convertView;
                if (view == null) {
                    view = new TextView(activity);
                    // Counts only newly built views; a non-null convertView is reused with new
                    // text.
                    created[0]++;
                }
                view.setText(getItem(position));
                return view;
            }
        });
        pager.setOnCellChangeListener(new DirectionalPager.OnChildCellChangeListener() {
            @Override
            public void onCellEntered(int cellPosition, View child, DirectionalPager source) {
                events.add("entered " + cellPosition + " " + ((TextView) child).getText());
            }

            @Override
            public void onCellExited(int cellPosition, View child, DirectionalPager source) {
                events.add("exited " + cellPosition);
            }
        });
        show(pager);
        assertEquals(150, pager.getMeasuredCellSize());
        assertEquals(1, pager.getLastVisiblePosition());

        // A slow drag of 100 px past the touch slop stops between cells 0 and 1: it snaps to cell 1
        long time = SystemClock.uptimeMillis();
        // Steps 500 ms apart keep the drag slow; the scroll counts from the move at 220, so it is
        // 220 − 120 = 100.
        touch(pager, MotionEvent.ACTION_DOWN, 280, time);
        touch(pager, MotionEvent.ACTION_MOVE, 220, time + 500);
        touch(pager, MotionEvent.ACTION_MOVE, 120, time + 1000);
        assertEquals(100, pager.getScrollX());
        touch(pager, MotionEvent.ACTION_UP, 120, time + 2000);
        // After the release, idling lets the snap run out to 150, one full cell.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(150, pager.getScrollX());
        assertEquals(Arrays.asList("exited 0", "entered 1 1"), events);
        // At 150 only cells 1 and 2 are in sight, so two children remain.
        assertEquals(2, pager.getChildCount());

        // Far away, the cells reuse the views that left sight
        pager.scrollToCell(7);
        // Cell 7 starts at 7 × 150 = 1050, at the left edge with cell 8 one cell to its right.
        assertEquals(1050, pager.getScrollX());
        assertEquals(0, findCell(pager, "7").getLeft() - pager.getScrollX());
        assertEquals(150, findCell(pager, "8").getLeft() - pager.getScrollX());
        // During the drag cells 0, 1 and 2 were in sight at once, so three views were built and
        // every later cell reuses them.
        assertEquals(3, created[0]);

        // Right to left, cell 7 stands on the right and cell 8 on its left
        pager.setLayoutDirectionCompat(LayoutDirection.RTL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(150, findCell(pager, "7").getLeft() - pager.getScrollX());
        assertEquals(0, findCell(pager, "8").getLeft() - pager.getScrollX());
        // Switching direction only lays out again, building no new views.
        assertEquals(3, created[0]);
    }

    @Test
    public void gridPagesByColumnAndRowAndReportsTheCells() {
        // Columns take half the 300 px width, 150 px, and cells half the 200 px height, 100 px;
        // column c has c + 2 rows and two columns are in sight.
        Directional2DPager grid = new Directional2DPager(activity);
        grid.setCellRatio(0.5f);
        grid.setChildrenCellRatio(0.5f);
        grid.setChildrenReversed(false, false);
        grid.setOnCellChange2DListener(new Directional2DPager.OnCellChange2DListener() {
            @Override
            public void onCellEntered(int columnIndex, int rowIndex, View view) {
                events.add("entered " + columnIndex + "," + rowIndex);
            }

            @Override
            public void onCellExited(int columnIndex, int rowIndex, View view) {
                events.add("exited " + columnIndex + "," + rowIndex);
            }
        });
        grid.setAdapter(new Directional2DPager.DataSetAdapterBase() {
            @Override
            public int getColumnCount() {
                return 5;
            }

            @Override
            public int getRowCount(int columnIndex) {
                return columnIndex + 2;
            }

            @Override
            public View getView(int columnIndex, int position, View convertView, ViewGroup parent) {
                TextView view = convertView != null ? (TextView) convertView : new TextView(activity);
                view.setText(columnIndex + "," + position);
                return view;
            }
        });
        show(grid);
        assertEquals(2, grid.getChildCount());

        // Column 3 starts at 3 × 150 = 450 and row 2 at 2 × 100 = 200; which child pager holds
        // column 3 depends on reuse, hence the check before choosing it.
        grid.scrollColumnTo(3, 2);
        assertEquals(450, grid.getScrollX());
        DirectionalPager column = (DirectionalPager) grid.getChildAt(0);
        if (findCell(column, "3,2") == null) {
            column = (DirectionalPager) grid.getChildAt(1);
        }
        assertEquals(0, column.getLeft() - grid.getScrollX());
        assertEquals(200, column.getScrollY());
        assertEquals(0, findCell(column, "3,2").getTop() - column.getScrollY());
        assertEquals(100, findCell(column, "3,3").getTop() - column.getScrollY());
        // Leaving column 0 exits its row 0, column 3 is entered at row 0, then its scroll moves
        // from row 0 to row 2.
        assertEquals(Arrays.asList("exited 0,0", "entered 3,0", "exited 3,0", "entered 3,2"), events);
    }
}
