package com.ralvavan.dp.reader.reflow;

/**
 * The reflow button's bar, placed under the reader's menu bar.
 */
public class ReflowButtonMenuBar {

	/**
	 * Gives the height of the menu bar the reflow button sits under.
	 */
	public interface MenuBarHeightProvider {

		int getMenuBarHeight();
	}
}
