// Stand-in for the bin of the dwiinaar bitmap manager: the bitmaps handed back to the pool, waiting to be reused.
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedList;

public class BitmapBin {

	private static final BitmapBin INSTANCE = new BitmapBin();

	private final LinkedList<Bitmap> bitmaps = new LinkedList<Bitmap>();

	public static BitmapBin getInstance() {
		return INSTANCE;
	}

	synchronized void put(Bitmap bitmap) {
		bitmaps.add(bitmap);
	}

	/** A kept bitmap of this size and configuration, taken out of the bin, or null. */
	synchronized Bitmap take(int width, int height, Bitmap.Config config) {
		for (Iterator<Bitmap> it = bitmaps.iterator(); it.hasNext();) {
			Bitmap bitmap = it.next();
			if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
				it.remove();
				return bitmap;
			}
		}
		return null;
	}

	/** Frees every kept bitmap. */
	public synchronized void clear() {
		for (Bitmap bitmap : bitmaps) {
			bitmap.recycle();
		}
		bitmaps.clear();
	}
}
