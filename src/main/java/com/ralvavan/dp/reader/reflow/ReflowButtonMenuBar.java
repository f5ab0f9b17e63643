package com.ralvavan.dp.reader.reflow;

/**
 * The menu bar of the reflow button.
 */
public class ReflowButtonMenuBar
{
    /**
     * Gives the height of the reader's menu bar, under which the reflow bar sits.
     */
    public interface MenuBarHeightProvider
    {
        int getMenuBarHeight();
    }
}
