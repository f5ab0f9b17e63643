package com.ralvavan.dp.reader.engine.navigation;

/**
 * How a page is brought in or out when it is activated or deactivated.
 */
public enum TransitionType {
	/**
	 * The only type; page screens start and stop with it.
	 */
	NONE
}
