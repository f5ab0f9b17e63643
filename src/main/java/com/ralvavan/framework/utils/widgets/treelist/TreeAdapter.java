package com.ralvavan.framework.utils.widgets.treelist;

import android.view.View;
import android.view.ViewGroup;

public interface TreeAdapter
{
    /**
     * Returns the child adapter representing the children of <code>forPosition</code> group item.
     *
     * @param forPosition Given position matching the parent adapter
     * @return Child adapter for given position, null if not set
     * @see TreeAdapter#getView
     */
    public TreeAdapter getChildAdapter(int forPosition);

    /**
     * position is the position in this adapter; index is passed through as given by the caller.
     */
    public View getView(final int position, int index, View convertView, ViewGroup parent);

    public int getCount();

    public Object getItem(final int position);

    public long getItemId(final int position);
}
