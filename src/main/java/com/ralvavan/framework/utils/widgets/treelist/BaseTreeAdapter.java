/*
 * Base TreeAdapter over a list, where each item's id is its position and subclasses supply the
 * views and the child adapters. A child adapter is created on first request and cached by
 * position. It is given an indent 15 dp deeper than its parent, and getView applies that indent as
 * left padding, so each level of depth shifts its rows further right.
 */
package com.ralvavan.framework.utils.widgets.treelist;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.framework.utils.view.DensityUtils;

import java.util.List;

public abstract class BaseTreeAdapter<T>
    implements TreeAdapter
{
    public static final int DEPTH_OFFSET_DIPS = 15;

    protected List<T> _boundItems;
    protected Context _context;
    /**
     * Caches results by position, including null ones, since indexOfKey tells a stored null apart
     * from a position not yet asked.
     */
    protected SparseArray<BaseTreeAdapter<T>> _lazyChildAdapters = new SparseArray<BaseTreeAdapter<T>>();
    protected int _offsetX;

    public BaseTreeAdapter(Context context, List<T> boundItems, int offsetX)
    {
        _context = context;
        _boundItems = boundItems;
        _offsetX = offsetX;
    }

    public BaseTreeAdapter(Context context, List<T> boundItems)
    {
        this(context, boundItems, 0);
    }

    /**
     * Returns the child adapter representing the children of <code>forPosition</code> group item.
     *
     * @param forPosition Given position matching the parent adapter
     * @return Bound adapter for given position, null if not set
     * @see BaseTreeAdapter#getChildAdapter
     */
    public abstract BaseTreeAdapter<T> abstractGetChildAdapter(int forPosition, int childOffsetX);

    @Override
    public TreeAdapter getChildAdapter(int forPosition)
    {
        if (_lazyChildAdapters.indexOfKey(forPosition) < 0)
        {
            // The child's indent is this adapter's indent plus 15 dp converted by DensityUtils: 0
            // for the root, one step for its children, two for theirs.
            BaseTreeAdapter<T> childAdapater = abstractGetChildAdapter(forPosition, _offsetX + DensityUtils.dpToPx(DEPTH_OFFSET_DIPS));
            _lazyChildAdapters.put(forPosition, childAdapater);
        }
        return _lazyChildAdapters.get(forPosition);
    }

    public abstract View abstractGetView(int position, int index, View reusedView, ViewGroup parent);

    @Override
    public View getView(final int position, int index, View reusedView, ViewGroup parent)
    {
        final View view = abstractGetView(position, index, reusedView, parent);
        // Only the left padding is replaced; the other three sides keep what the subclass set.
        view.setPadding(_offsetX, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

        return view;
    }

    @Override
    public int getCount()
    {
        return _boundItems.size();
    }

    @Override
    public Object getItem(int i)
    {
        return _boundItems.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }
}
