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

    private final Map<String, OnEntryRemovedListener> _removedListeners = new HashMap<String, OnEntryRemovedListener>();
    private final Map<String, List<OnEntryRemovedListener>> _moreRemovedListeners = new HashMap<String, List<OnEntryRemovedListener>>();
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
                OnEntryRemovedListener listener;
                List<OnEntryRemovedListener> more;
                synchronized (_removedListeners) {
                    listener = _removedListeners.remove(key);
                    more = _moreRemovedListeners.remove(key);
                }
                if (listener != null) {
                    listener.onEntryRemoved(evicted, key, oldValue, newValue);
                }
                if (more != null) {
                    for (OnEntryRemovedListener other : more) {
                        other.onEntryRemoved(evicted, key, oldValue, newValue);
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
            OnEntryRemovedListener first = _removedListeners.get(key);
            if (first == null) {
                _removedListeners.put(key, listener);
            } else if (listener != null && first != listener) {
                List<OnEntryRemovedListener> more = _moreRemovedListeners.get(key);
                if (more == null) {
                    more = new ArrayList<OnEntryRemovedListener>();
                    _moreRemovedListeners.put(key, more);
                }
                if (!more.contains(listener)) {
                    more.add(listener);
                }
            }
        }
        return get(key);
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
