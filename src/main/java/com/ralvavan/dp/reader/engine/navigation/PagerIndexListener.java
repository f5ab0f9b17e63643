package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.engine.GestureEngine;

/**
 * Told when a pager has settled on a screen.
 */
public interface PagerIndexListener {

	/**
	 * @param gestureEngine the engine whose gesture moved the pager, or null for a move made in code
	 */
	void isAtIndex(Pager pager, int index, GestureEngine gestureEngine);
}
