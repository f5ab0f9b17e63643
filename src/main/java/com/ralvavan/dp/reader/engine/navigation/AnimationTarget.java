package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.utils.AnimationMultiple;

/**
 * Something a page animates (a zoom, a move to a page of a spread); it is handed to the listener
 * of the animation, which takes itself off with a null listener.
 */
public interface AnimationTarget {

	/**
	 * One listener at a time; a new one replaces the last, and null stops the calls.
	 */
	void setAnimationMultipleListener(AnimationMultiple.AnimationMultipleListener listener);
}
