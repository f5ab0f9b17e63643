package com.ralvavan.dp.template.kiosk.controller;

import android.content.Context;

import com.ralvavan.utils.crypto.MD5;

/**
 * The page the issue pager of the shelves shows, kept for the application so that a shelf built
 * again opens on it; and the integrity key handed to the reader with an issue.
 */
public class KioskPagePosition {

	/**
	 * There is one instance per process, so the position is lost when the process ends.
	 */
	private static KioskPagePosition instance = null;

	private int position = 0;

	/**
	 * The context is not used.
	 */
	public static KioskPagePosition getInstance(Context context) {
		if (instance == null) {
			instance = new KioskPagePosition();
		}
		return instance;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * @return The key of the issue for this application: the MD5 of the package name and the issue
	 *         id.
	 */
	public static String getIntegrityKey(Context context, String issueId) {
		// The colon separates the package name from the issue id, so the same pair always gives
		// the same key.
		return MD5.getHashString(context.getPackageName() + ":" + issueId);
	}
}
