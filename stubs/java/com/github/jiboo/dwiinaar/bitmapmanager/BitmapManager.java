// Stand-in for the cache of the dwiinaar bitmap manager: the images read from files, kept in memory by file and size, the least recently used dropped first.
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

public class BitmapManager {

	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	static Bitmap get(String key) {
		return CACHE.get(key);
	}

	static void put(String key, Bitmap bitmap) {
		CACHE.put(key, bitmap);
	}

	public static void evictAll() {
		CACHE.evictAll();
	}

	public static void logStats() {
		Log.d("BitmapManager", CACHE.toString() + ", " + CACHE.size() + " bytes in " + CACHE.snapshot().size() + " bitmaps");
	}
}
