package com.ralvavan.framework.utils.widgets.treelist;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class TreeListView
        extends ListView
{
    protected AdapterView.OnItemClickListener _clickListener;
    protected TreeAdapter _treeAdapter;
    protected GlueAdapter _glueAdapter;
    protected TreeListener _listener;

    public TreeListView(Context context)
    {
        super(context);
        // Every click is first sent to the user callback, then toggles the clicked group.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (_clickListener != null)
                    _clickListener.onItemClick(parent, view, position, id);
                // Each click toggles the group at that position: expanded groups collapse, others
                // expand.
                if (_glueAdapter != null)
                    if (_glueAdapter.isExpanded(position))
                        dispatchGroupCollapsed(position);
                    else
                        dispatchGroupExpanded(position);
            }
        });
    }

    /**
     * Return the resolved TreeAdapter.
     */
    public TreeAdapter getTreeAdapter()
    {
        return _treeAdapter;
    }

    /**
     * Sets the TreeAdapter. Any previous internal adapter is discarded.
     *
     * @param treeAdapter
     */
    public void setTreeAdapter(TreeAdapter treeAdapter)
    {
        _treeAdapter = treeAdapter;
        _glueAdapter = (treeAdapter != null) ? new GlueAdapter(treeAdapter) : null;
        setAdapter(_glueAdapter);
    }

    /**
     * Dispatch event to expand given group.
     *
     * @param groupPosition
     */
    protected void dispatchGroupExpanded(int groupPosition)
    {
        if (_glueAdapter != null)
            _glueAdapter.expandGroup(groupPosition);
        if (_listener != null)
            _listener.onGroupExpanded(groupPosition);
    }

    /**
     * Dispatch event to collapse given group.
     *
     * @param groupPosition
     */
    protected void dispatchGroupCollapsed(int groupPosition)
    {
        if (_glueAdapter != null)
            _glueAdapter.collapseGroup(groupPosition);
        if (_listener != null)
            _listener.onGroupCollapsed(groupPosition);
    }

    /**
     * Stores the user listener; it is called before the clicked group is toggled.
     *
     * @param clickListener
     */
    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener)
    {
        _clickListener = clickListener;
    }

}
