/*
 * Holds one process-wide LRU cache of bitmaps keyed by string, created by the first getInstance
 * call; clear empties it.
 */
package com.ralvavan.dp.reader.layoutelements.image.tile;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The image tiles decoded for the pages, kept while memory allows.
 */
public class TileCache {

	private static TileCache instance;

	/**
	 * The budget is an eighth of the heap limit in bytes, and sizeOf counts each bitmap's bytes,
	 * so the least recently used tiles are evicted once their total passes the budget.
	 */
	private final LruCache<String, Bitmap> tiles = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static synchronized TileCache getInstance() {
		if (instance == null) {
			instance = new TileCache();
		}
		return instance;
	}

	public void clear() {
		tiles.evictAll();
	}
}
