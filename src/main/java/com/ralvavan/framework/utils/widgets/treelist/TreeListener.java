package com.ralvavan.framework.utils.widgets.treelist;

/**
 * Told when a group of a {@link TreeListView} is expanded or collapsed, with the group's flat position.
 */
public interface TreeListener
{
    /**
     * Flat positions shift whenever a group above expands or collapses.
     */
    public void onGroupExpanded(int groupPosition);

    public void onGroupCollapsed(int groupPosition);
}
