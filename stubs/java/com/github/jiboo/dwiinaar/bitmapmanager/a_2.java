// Stand-in for the bitmap pool of the dwiinaar bitmap manager, under its shrunk names: b() is the pool (BitmapPool), a(...) hands out a bitmap.
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;

public class a_2 {

	private static final a_2 INSTANCE = new a_2();

	public static a_2 b() {
		return INSTANCE;
	}

	/** A bitmap of the size and configuration asked. */
	public Bitmap a(int width, int height, Bitmap.Config config) {
		return BitmapPool.getInstance().obtain(width, height, config);
	}
}
