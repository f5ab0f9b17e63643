package com.ralvavan.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.ralvavan.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application's memory cache of decoded bitmaps, sized to an eighth of the heap, dropping the
 * least recently used first; whoever asks for an entry with a listener is told when it leaves.
 */
public class BitmapCache {

    private static BitmapCache sInstance;

    private final Map<String, List<OnEntryRemovedListener>> _removedListeners = new HashMap<String, List<OnEntryRemovedListener>>();
    private final LruCache<String, Bitmap> _memoryCache;
    private File _diskCacheDirectory;
    private int _diskCacheSize;

    private BitmapCache() {
        int maxSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        _memoryCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return (int) Math.max(1, BitmapUtils.getAllocationByteCount(value));
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                List<OnEntryRemovedListener> listeners;
                synchronized (_removedListeners) {
                    listeners = _removedListeners.remove(key);
                }
                if (listeners != null) {
                    for (OnEntryRemovedListener listener : listeners) {
                        listener.onEntryRemoved(evicted, key, oldValue, newValue);
                    }
                }
            }
        };
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BitmapCache();
        }
        return sInstance;
    }

    /**
     * Empties the cache and forgets it.
     */
    public static synchronized void releaseInstance() {
        if (sInstance != null) {
            sInstance.clear();
            sInstance = null;
        }
    }

    /**
     * Sets the folder (created if missing) and the size in bytes of the cache's disk part.
     */
    public void initDiskCache(String directory, String name, int maxSize) {
        _diskCacheDirectory = new File(directory, name);
        _diskCacheDirectory.mkdirs();
        _diskCacheSize = maxSize;
    }

    /**
     * @return the bitmap of that key, or null
     */
    public Bitmap get(String key) {
        return _memoryCache.get(key);
    }

    /**
     * Same as get(key); the listener is told when that entry leaves the cache.
     */
    public Bitmap get(String key, OnEntryRemovedListener listener) {
        synchronized (_removedListeners) {
            List<OnEntryRemovedListener> listeners = _removedListeners.get(key);
            if (listeners == null) {
                listeners = new ArrayList<OnEntryRemovedListener>();
                _removedListeners.put(key, listeners);
            }
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        return get(key);
    }

    public void put(String key, Bitmap bitmap) {
        _memoryCache.put(key, bitmap);
    }

    public void remove(String key) {
        _memoryCache.remove(key);
    }

    /**
     * @return true when the cache is nine tenths full or more
     */
    public boolean isNearLimit() {
        return _memoryCache.size() >= _memoryCache.maxSize() * 0.9;
    }

    public void clear() {
        _memoryCache.evictAll();
    }
}
