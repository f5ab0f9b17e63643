/*
 * A single callback that delivers a key's featured items, echoing the key and forced locale with
 * any ConnectionError.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.List;

/**
 * Receives the featured items of a key.
 */
public interface FeaturedItemInfoListener {

	void onFeaturedItemsRetrieved(String key, String forcedLocale, List<FeaturedItemInfo> featuredItems, ConnectionError error);

}
