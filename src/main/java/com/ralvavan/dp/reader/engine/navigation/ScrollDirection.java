package com.ralvavan.dp.reader.engine.navigation;

/**
 * The side a page is entered from: a spread entered from the right shows its last page first.
 */
public enum ScrollDirection {
	/**
	 * RIGHT shows a spread's end first, unless the pager flips it.
	 */
	LEFT, RIGHT
}
