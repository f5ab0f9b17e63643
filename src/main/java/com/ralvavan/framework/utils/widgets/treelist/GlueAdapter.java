package com.ralvavan.framework.utils.widgets.treelist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens a tree of {@link TreeAdapter}s into one list: a group shows its children right below
 * itself while it is expanded. Rows are bound through
 * {@link TreeAdapter#getView(int, int, View, ViewGroup)} with the flat position first and the
 * index in the row's own adapter second.
 */
public class GlueAdapter
        extends BaseAdapter
{
    /**
     * Flat positions of a run of rows, both ends inclusive.
     */
    public static class GroupRange
    {
        public int start;
        public int end;

        GroupRange(int start, int end)
        {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * One shown row: the adapter that owns it, its index there and its depth in the tree.
     */
    protected static class Row
    {
        TreeAdapter adapter;
        int index;
        int depth;
        boolean expanded;

        Row(TreeAdapter adapter, int index, int depth)
        {
            this.adapter = adapter;
            this.index = index;
            this.depth = depth;
        }
    }

    /**
     * Rows in display order. A group's shown descendants follow it directly, each deeper than the
     * group, and the run ends at the next row that is not deeper.
     */
    protected List<Row> _rows = new ArrayList<Row>();

    public GlueAdapter(TreeAdapter treeAdapter)
    {
        // At first only the top level is shown, with every group collapsed.
        for (int i = 0; i < treeAdapter.getCount(); i++)
            _rows.add(new Row(treeAdapter, i, 0));
    }

    /**
     * Returns the rows shown under the given group, or null when it shows none.
     */
    public GroupRange getGroupRange(int groupFlatPos)
    {
        // A collapsed group, a leaf or an out-of-range position has no range.
        if (!isExpanded(groupFlatPos))
            return null;
        int end = groupFlatPos;
        final int depth = _rows.get(groupFlatPos).depth;
        // Extends over the deeper rows. For example, depths 0,1,2,1,0 from position 0 give rows 1
        // to 3.
        while (end + 1 < _rows.size() && _rows.get(end + 1).depth > depth)
            end++;
        return end > groupFlatPos ? new GroupRange(groupFlatPos + 1, end) : null;
    }

    /**
     * Returns the rows of the group that holds the given row: its siblings and what they show,
     * or the whole list for a top-level row.
     */
    public GroupRange getRangeAt(int flatPos)
    {
        final int depth = _rows.get(flatPos).depth;
        int parent = flatPos - 1;
        // The parent is the nearest row above with a smaller depth.
        while (parent >= 0 && _rows.get(parent).depth >= depth)
            parent--;
        // A top-level row has no parent, so its range is the whole list, sub-group rows included.
        return parent < 0 ? new GroupRange(0, _rows.size() - 1) : getGroupRange(parent);
    }

    /**
     * This is the offset from the range's first row. It matches the row's index in its own adapter
     * only while no sibling above is expanded.
     */
    public int getPositionInGroup(GroupRange range, int flatPos)
    {
        return flatPos - range.start;
    }

    public boolean isExpanded(int flatPos)
    {
        // Out-of-range positions, -1 included, count as collapsed.
        return flatPos >= 0 && flatPos < _rows.size() && _rows.get(flatPos).expanded;
    }

    /**
     * Shows the children of the group below it; a leaf or an expanded group is left as it is.
     */
    public void expandGroup(int flatPos)
    {
        final Row group = _rows.get(flatPos);
        final TreeAdapter children = group.adapter.getChildAdapter(group.index);
        // A group whose child adapter is null or empty never becomes expanded, so getGroupRange
        // gives null for it.
        if (group.expanded || children == null || children.getCount() == 0)
            return;

        group.expanded = true;
        // Inserting each child at flatPos + 1, from the last child back to the first, leaves the
        // children in adapter order.
        for (int i = children.getCount() - 1; i >= 0; i--)
            _rows.add(flatPos + 1, new Row(children, i, group.depth + 1));
        notifyDataSetChanged();
    }

    /**
     * Hides everything the group shows, sub-groups included.
     */
    public void collapseGroup(int flatPos)
    {
        final GroupRange range = getGroupRange(flatPos);
        if (range == null)
            return;

        // Clearing the whole range also drops the rows of expanded sub-groups and their expanded
        // flags, so expanding again shows only the direct children.
        _rows.subList(range.start, range.end + 1).clear();
        _rows.get(flatPos).expanded = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return _rows.size();
    }

    @Override
    public Object getItem(int position)
    {
        final Row row = _rows.get(position);
        return row.adapter.getItem(row.index);
    }

    @Override
    public long getItemId(int position)
    {
        final Row row = _rows.get(position);
        return row.adapter.getItemId(row.index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Row row = _rows.get(position);
        return row.adapter.getView(position, row.index, convertView, parent);
    }
}
