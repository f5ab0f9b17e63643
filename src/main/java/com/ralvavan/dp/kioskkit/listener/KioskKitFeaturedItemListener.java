package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;

import java.util.List;

/**
 * Answer of a featured items request, once the items are stored.
 */
public interface KioskKitFeaturedItemListener
{
    /**
     * @param feature The featured items key ("phone", "tablet"...).
     * @param language The language asked for.
     * @param featuredItems The items, empty on error.
     * @param error Never null; its type is NoError on success.
     */
    void onFeaturedItemsRetrieved(String feature, String language, List<FeaturedItem> featuredItems, ConnectionError error);
}
