package com.ralvavan.dp.reader.engine;

/**
 * Switches of the reader engine: debug logs and drawings, and the device quirks found at start.
 */
public class EngineFlags {

	/**
	 * Static and mutable, so a change applies at once to every reader in the process; nothing here
	 * resets it.
	 */
	public static boolean DEBUG = false;
	public static boolean DEBUG_DRAW = false;
	public static boolean DEBUG_INFO = false;

	/** A page whose thumbnail is missing is reported as failed instead of shown without it. */
	public static boolean failOnMissingThumb = false;

	/** PDF pages are shown from their low-resolution preview while zoomed out. */
	public static boolean useLowResPreview = false;

	/** Set at start on the Archos Arc 7 HD. */
	public static boolean isArc7Hd = false;
}
