package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItem;

import java.util.List;

/**
 * Receives the featured items of a key (older form).
 */
public interface OnConnectionHelperFeaturedItemsListener {

	/**
	 * The older form of FeaturedItemInfoListener, without the key or the locale.
	 */
	void onGetFeaturedItems(List<FeaturedItem> featuredItems, ConnectionError error);

}
