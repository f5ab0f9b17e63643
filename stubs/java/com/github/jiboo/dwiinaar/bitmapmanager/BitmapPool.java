// Stand-in for the bitmap pool of the dwiinaar bitmap manager: a bitmap handed back is kept in the BitmapBin and handed out again for the same size and configuration.
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapPool {

	private static final BitmapPool INSTANCE = new BitmapPool();

	public static BitmapPool getInstance() {
		return INSTANCE;
	}

	/** A bitmap of the size and configuration asked, cleared, from the bin when one fits. */
	public Bitmap obtain(int width, int height, Bitmap.Config config) {
		Bitmap bitmap = BitmapBin.getInstance().take(Math.max(1, width), Math.max(1, height), config);
		if (bitmap == null) {
			return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config);
		}
		bitmap.eraseColor(Color.TRANSPARENT);
		return bitmap;
	}

	/** Hands a bitmap back for reuse. */
	public void release(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			BitmapBin.getInstance().put(bitmap);
		}
	}
}
