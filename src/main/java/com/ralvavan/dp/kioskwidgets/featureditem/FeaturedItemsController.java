/*
 * Caches featured items per feature key, fills that cache from the local database or the server,
 * and notifies registered listeners. Each public method swaps a null or empty key for the default
 * key from KioskKitController. updateFeaturedItemsFromServer checks the per-key throttle in
 * needUpdate. Inside the interval it reloads from the database and notifies only registered
 * listeners. Otherwise it asks the server; on success it records the time and the list, then tells
 * the per-call listener and the registered ones. On failure both hear the error and the cache is
 * left as it was.
 */
package com.ralvavan.dp.kioskwidgets.featureditem;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FeaturedItemsController {

    private static String LOG_TAG = FeaturedItemsController.class.getSimpleName();

    /**
     * 15 minutes (900000 ms); not final, so a change at runtime applies to every key.
     */
    public static long DELAY_BETWEEN_TWO_REQUESTS_IN_MS = 15 * 60 * 1000;

    private static FeaturedItemsController sInstance;

    private List<FeaturedItemListener> _featuredItemsControllerListeners = new ArrayList<FeaturedItemListener>();

    private HashMap<String, Long> _requestsDelay = new HashMap<String, Long>();
    private HashMap<String, List<FeaturedItem>> _featuredItemsCache = new HashMap<String, List<FeaturedItem>>();

    public static FeaturedItemsController getInstance() {
        if (sInstance == null) {
            sInstance = new FeaturedItemsController();
        }
        return sInstance;
    }

    private FeaturedItemsController() {
    }

    /**
     * Add a new {@link FeaturedItemListener} to notify when {@link FeaturedItem} have been retrieved.
     * 
     * @param listener
     *            the {@link FeaturedItemListener} to add
     */
    public void addFeaturedItemControllerListener(@NonNull FeaturedItemListener listener) {
        // A listener registered twice is kept once and notified once per event.
        if (!_featuredItemsControllerListeners.contains(listener)) {
            _featuredItemsControllerListeners.add(listener);
        }
    }

    /**
     * Remove the specified {@link FeaturedItemListener}.
     * 
     * @param listener
     *            the {@link FeaturedItemListener} to remove
     */
    public void removeFeaturedItemControllerListener(@NonNull FeaturedItemListener listener) {
        _featuredItemsControllerListeners.remove(listener);
    }

    /**
     * Retrieves featured items for the specified feature from cache.
     * 
     * @param context
     * @param feature
     *            the featured item key
     * @return the featured items found in cache (possibly empty)
     */
    public @NonNull
    List<FeaturedItem> getFeaturedItemsFromCache(@NonNull Context context, @Nullable String feature) {
        if (TextUtils.isEmpty(feature)) {
            feature = KioskKitController.getInstance(context).getDefaultFeaturedItemKey();
        }

        // Callers get a copy, so they cannot alter the cache; a key never loaded gives an empty
        // list.
        List<FeaturedItem> featuredItems = new ArrayList<FeaturedItem>();

        if (_featuredItemsCache.containsKey(feature)) {
            featuredItems.addAll(_featuredItemsCache.get(feature));
        }

        return featuredItems;
    }

    /**
     * Retrieves featured items for the specified feature from db and update cache.
     * 
     * @param context
     * @param feature
     *            the featured item key
     * @return the featured items found in db
     */
    public @NonNull
    List<FeaturedItem> updateFeaturedItemsFromDb(@NonNull Context context, @Nullable String feature) {
        if (TextUtils.isEmpty(feature)) {
            feature = KioskKitController.getInstance(context).getDefaultFeaturedItemKey();
        }

        List<FeaturedItem> featuredItems = KioskKitController.getInstance(context).getFeaturedItems(feature);
        // The database list replaces the cached one even when empty. The same list object is
        // cached and returned, so a caller who changes it changes the cache.
        _featuredItemsCache.put(feature, featuredItems);

        return featuredItems;
    }

    /**
     * Asks the server for the featured items.
     * 
     * @param context
     * @param feature
     *            the featured item key
     */
    public void updateFeaturedItemsFromServer(@NonNull Context context, @Nullable final String feature, @Nullable final FeaturedItemListener listener) {
        // The parameter is final and cannot be reassigned. The default key is therefore resolved
        // into this copy and then into a final local that the anonymous listener can capture.
        String tmpFeature = feature;

        if (TextUtils.isEmpty(tmpFeature)) {
            tmpFeature = KioskKitController.getInstance(context).getDefaultFeaturedItemKey();
        }

        final String featureResolved = tmpFeature;

        if (!needUpdate(featureResolved)) {
            // Inside the interval the list comes from the database, not the server, and the
            // per-call listener is not called on this path; only registered listeners are.
            performFeaturedItemsRetrieved(updateFeaturedItemsFromDb(context, featureResolved));
        } else {
            KioskKitController.getInstance(context).requestFeaturedItems(featureResolved, Locale.getDefault().getLanguage(), new KioskKitFeaturedItemListener() {

                @Override
                public void onFeaturedItemsRetrieved(@NonNull final String feature, @NonNull String language, @NonNull List<FeaturedItem> featuredItems, @NonNull ConnectionError error) {
                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                        Log.i(LOG_TAG, "Featured items retrieved (" + feature + " : " + featuredItems.size() + " item" + (featuredItems.size() > 1 ? "s)" : ")"));
                        // The time is taken when the successful response arrives, so the interval
                        // counts from the last success in device uptime.
                        _requestsDelay.put(feature, SystemClock.uptimeMillis());
                        _featuredItemsCache.put(feature, featuredItems);

                        if (listener != null) {
                            listener.onFeaturedItemRetrieved(featuredItems);
                        }

                        performFeaturedItemsRetrieved(featuredItems);
                    } else {
                        // As on success, the per-call listener is told first, then the registered
                        // ones.
                        if (listener != null) {
                            listener.onFeaturedItemRequestFailed(error);
                        }

                        performFeaturedItemsRequestFailed(error);
                    }
                }
            });
        }
    }

    private boolean needUpdate(final @NonNull String feature) {
        // An empty key reaches here only if the default key is itself empty; such a key is never
        // throttled.
        if (TextUtils.isEmpty(feature)) {
            return true;
        }

        if (_requestsDelay.containsKey(feature)) {
            // Example: last success at 10000 ms and a call at 500000 ms give 490000 < 900000, so
            // no server request is made; at 910000 ms the difference reaches the delay and the
            // server is asked again.
            if (SystemClock.uptimeMillis() - _requestsDelay.get(feature) < DELAY_BETWEEN_TWO_REQUESTS_IN_MS) {
                Log.w(LOG_TAG, "Doesn't need update, request already made " + (SystemClock.uptimeMillis() - _requestsDelay.get(feature)) + "ms ago.");
                return false;
            }
        }

        return true;
    }

    private void performFeaturedItemsRetrieved(@NonNull List<FeaturedItem> featuredItems) {
        // Iterates over a copy so listeners may add or remove listeners during their callback
        // without breaking the loop.
        for (FeaturedItemListener listener : new ArrayList<FeaturedItemListener>(_featuredItemsControllerListeners)) {
            listener.onFeaturedItemRetrieved(featuredItems);
        }
    }

    private void performFeaturedItemsRequestFailed(@NonNull ConnectionError error) {
        // Uses the same copy as for results, so a listener may unregister itself while handling
        // the error.
        for (FeaturedItemListener listener : new ArrayList<FeaturedItemListener>(_featuredItemsControllerListeners)) {
            listener.onFeaturedItemRequestFailed(error);
        }
    }

    /**
     * Both the optional per-call listener and registered listeners implement this; each server
     * response calls one of the two methods on each.
     */
    public interface FeaturedItemListener {
        void onFeaturedItemRetrieved(@NonNull List<FeaturedItem> featuredItems);

        void onFeaturedItemRequestFailed(@NonNull ConnectionError error);
    }

}
