// Stand-in for the bitmap pool of the dwiinaar bitmap manager: bitmaps given back are handed out again for the same size and configuration.
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class BitmapPool {

	private static final BitmapPool INSTANCE = new BitmapPool();

	private final List<Bitmap> free = new ArrayList<Bitmap>();

	public static BitmapPool getInstance() {
		return INSTANCE;
	}

	/** A bitmap of the size and configuration asked, cleared: one given back, or a new one. */
	public synchronized Bitmap obtain(int width, int height, Bitmap.Config config) {
		for (Bitmap bitmap : free) {
			if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
				free.remove(bitmap);
				bitmap.eraseColor(0);
				return bitmap;
			}
		}
		return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config);
	}

	public synchronized void release(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled() && !free.contains(bitmap)) {
			free.add(bitmap);
		}
	}
}
