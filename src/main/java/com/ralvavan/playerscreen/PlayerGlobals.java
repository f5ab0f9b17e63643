/*
 * Process-wide static cache settings, disabled and null until set; PlayerUtils.loadFileBytes reads
 * cacheDirectory when decrypting.
 */
package com.ralvavan.playerscreen;

public class PlayerGlobals
{
	public static boolean cacheEnabled = false;
	public static boolean cacheFlag = false;
	public static String cacheDirectory = null;
	public static String cacheKey = null;
	public static String cacheName = null;
}
