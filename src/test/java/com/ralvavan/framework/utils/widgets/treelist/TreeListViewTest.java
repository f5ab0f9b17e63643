/*
 * Tests that the tree list shows a tree as a flat list of rows and opens or closes a node when its
 * row is clicked, while still passing each click to the item-click listener. NodeAdapter builds
 * one adapter per level: the root adapter covers the top nodes and asks for a child adapter, with
 * its own indent, when a node opens. The glue adapter behind the list joins the rows of all these
 * adapters. The animated list is checked to add rows at once but to remove them only after its
 * animation.
 */
package com.ralvavan.framework.utils.widgets.treelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TreeListViewTest {

    static class Node {
        final String name;
        final List<Node> children;

        Node(String name, Node... children) {
            this.name = name;
            // Arrays.asList gives a fixed-size list, which is empty for a leaf.
            this.children = Arrays.asList(children);
        }
    }

    static class NodeAdapter extends BaseTreeAdapter<Node> {
        NodeAdapter(Context context, List<Node> nodes, int offsetX) {
            super(context, nodes, offsetX);
        }

        @Override
        public BaseTreeAdapter<Node> abstractGetChildAdapter(int forPosition, int childOffsetX) {
            // Builds the adapter for the children of the node at forPosition in this level's list,
            // indented by childOffsetX.
            return new NodeAdapter(_context, _boundItems.get(forPosition).children, childOffsetX);
        }

        @Override
        public View abstractGetView(int position, int index, View reusedView, ViewGroup parent) {
            // Reads the node by index, its place in this adapter's own list: glue row 2, a2, is
            // index 1 among a's children.
            TextView view = reusedView != null ? (TextView) reusedView : new TextView(_context);
            view.setText(_boundItems.get(index).name);
            return view;
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> clicks = new ArrayList<>();

    private static List<String> rows(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Node) adapter.getItem(i)).name);
        }
        return names;
    }

    private TreeListView show(TreeListView list) {
        // The tree is a, with children a1 (which holds a1x) and a2, then b; the top level has no
        // indent.
        list.setTreeAdapter(new NodeAdapter(activity, Arrays.asList(new Node("a", new Node("a1", new Node("a1x")), new Node("a2")), new Node("b")), 0));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicks.add(position);
            }
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    @Test
    public void treeListFlattensTheTreeAndTogglesAGroupOnAClick() {
        TreeListView list = show(new TreeListView(activity));
        GlueAdapter glue = (GlueAdapter) list.getAdapter();
        assertEquals(Arrays.asList("a", "b"), rows(glue));

        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("a", "a1", "a2", "b"), rows(glue));
        assertTrue(glue.isExpanded(0));
        // Rows are bound by their own adapter, indented one level deeper
        View child = glue.getView(2, null, list);
        assertEquals("a2", ((TextView) child).getText().toString());
        assertTrue(child.getPaddingLeft() > 0);

        list.performItemClick(null, 1, 0);
        // Row 1 opens a1, which puts a1x at row 2 and a2 at row 3; row 3 is then a leaf, so its
        // click adds nothing.
        list.performItemClick(null, 3, 0);
        assertEquals(Arrays.asList("a", "a1", "a1x", "a2", "b"), rows(glue));
        assertFalse(glue.isExpanded(3));

        list.performItemClick(null, 0, 0);
        // Closing a also hides a1 and a1x, even though a1 was left open.
        assertEquals(Arrays.asList("a", "b"), rows(glue));
        // Every click reaches the listener, whether it toggled a node or hit a leaf.
        assertEquals(Arrays.asList(0, 1, 3, 0), clicks);
    }

    @Test
    public void animatedTreeListExpandsAtOnceAndCollapsesAfterItsAnimation() {
        TreeListView list = show(new AnimatedTreeListView(activity));
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("a", "a1", "a2", "b"), rows(list.getAdapter()));

        list.performItemClick(null, 0, 0);
        // Right after the collapsing click the four rows are still there; they are gone after 400
        // ms of the animation.
        assertEquals(4, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Arrays.asList("a", "b"), rows(list.getAdapter()));
        assertEquals(Collections.nCopies(2, 0), clicks);
    }
}
