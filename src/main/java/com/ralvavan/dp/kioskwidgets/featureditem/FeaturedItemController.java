/*
 * Keeps featured items in memory per feature key and asks the server for a key at most once per
 * interval, passing each result to registered listeners. requestFeaturedItems asks needUpdate
 * whether the interval for that key has passed. If it has not, the cached list is replayed.
 * Otherwise the server is asked, and on success the list and the request time are stored before
 * notifying. Failed requests change nothing and notify no one. getFeaturedItems only reads the
 * cache and never starts a request.
 */
package com.ralvavan.dp.kioskwidgets.featureditem;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.KioskKitController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@Deprecated
public class FeaturedItemController {

    private static String LOG_TAG = FeaturedItemController.class.getSimpleName();

    /**
     * 15 minutes, i.e. 900000 ms. It is not final, so changing it at runtime changes the throttle
     * for every key.
     */
    public static long DELAY_BETWEEN_TWO_REQUESTS_IN_MS = 15 * 60 * 1000;

    private static FeaturedItemController sInstance;

    private List<FeaturedItemControllerListener> _featuredItemsControllerListeners = new ArrayList<FeaturedItemControllerListener>();

    private HashMap<String, List<FeaturedItem>> _featuredItems = new HashMap<String, List<FeaturedItem>>();
    private HashMap<String, Long> _requestsDelay = new HashMap<String, Long>();

    public static final FeaturedItemController getInstance() {
        if (sInstance == null) {
            sInstance = new FeaturedItemController();
        }
        return sInstance;
    }

    private FeaturedItemController() {

    }

    public void addFeaturedItemControllerListener(FeaturedItemControllerListener listener) {
        // A listener registered twice is kept once, so it hears each result once.
        if (!_featuredItemsControllerListeners.contains(listener)) {
            _featuredItemsControllerListeners.add(listener);
        }
    }

    public void removeFeaturedItemControllerListener(FeaturedItemControllerListener listener) {
        _featuredItemsControllerListeners.remove(listener);
    }

    /**
     * Retrieves featured items for the specified feature.
     * 
     * @param context
     * @return the featured items (possibly empty)
     */
    public List<FeaturedItem> getFeaturedItems(Context context, String feature) {
        // Callers get a fresh list, so they cannot alter the cached one; an unknown key gives an
        // empty list.
        List<FeaturedItem> featuredItems = new ArrayList<FeaturedItem>();

        if (_featuredItems.containsKey(feature)) {
            featuredItems.addAll(_featuredItems.get(feature));
        }

        return featuredItems;
    }

    /**
     * Asks the server for the featured items.
     * 
     * @param context
     */
    public void requestFeaturedItems(Context context, final String feature) {
        if (!needUpdate(feature)) {
            // needUpdate returns false only for keys whose time was stored together with their
            // list, so a cached list exists here.
            performFeaturedItemsRetrieved(_featuredItems.get(feature));
        } else {
            KioskKitController.getInstance(context).requestFeaturedItems(feature, Locale.getDefault().getLanguage(), new OnConnectionHelperFeaturedItemsListener() {

                @Override
                public void onGetFeaturedItems(List<FeaturedItem> featuredItems, ConnectionError error) {
                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                        Log.i(LOG_TAG, "Featured items retrieved (" + feature + " : " + featuredItems.size() + " item" + (featuredItems.size() > 1 ? "s)" : ")"));
                        _featuredItems.put(feature, featuredItems);
                        // uptimeMillis counts milliseconds since boot, so the throttle follows
                        // device uptime, not wall-clock time.
                        _requestsDelay.put(feature, SystemClock.uptimeMillis());

                        performFeaturedItemsRetrieved(featuredItems);
                    }
                }
            });
        }
    }

    private boolean needUpdate(final String feature) {
        // A null or empty key is never throttled, so each request for it goes to the server.
        if (TextUtils.isEmpty(feature)) {
            return true;
        }

        if (_requestsDelay.containsKey(feature)) {
            // Example: a success stored at 1000 ms and a call at 600000 ms give 599000 < 900000,
            // so the cache is reused; at 901000 ms the difference equals the delay and a new
            // request is made.
            if (SystemClock.uptimeMillis() - _requestsDelay.get(feature) < DELAY_BETWEEN_TWO_REQUESTS_IN_MS) {
                Log.w(LOG_TAG, "Doesn't need update, request already made " + (SystemClock.uptimeMillis() - _requestsDelay.get(feature)) + "ms ago.");
                return false;
            }
        }

        return true;
    }

    private void performFeaturedItemsRetrieved(List<FeaturedItem> featuredItems) {
        // Iterates over a copy so a listener may add or remove listeners inside its callback
        // without breaking the loop.
        for (FeaturedItemControllerListener listener : new ArrayList<FeaturedItemControllerListener>(_featuredItemsControllerListeners)) {
            listener.onFeaturedItemRetrieved(featuredItems);
        }
    }

    public interface FeaturedItemControllerListener {
        void onFeaturedItemRetrieved(List<FeaturedItem> featuredItems);
    }

}
