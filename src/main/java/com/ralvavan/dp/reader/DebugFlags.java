package com.ralvavan.dp.reader;

/**
 * Switches of the reader's debug tools: the debug item of the toolbar.
 */
public class DebugFlags {

	/**
	 * Not final and off by default; other code may switch it on.
	 */
	public static boolean enabled = false;
}
