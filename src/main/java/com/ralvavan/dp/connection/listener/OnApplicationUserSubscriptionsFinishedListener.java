package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

/**
 * Receives the subscriptions of the user to the titles of the application.
 */
public interface OnApplicationUserSubscriptionsFinishedListener {

	/**
	 * The subscriptions come as products, along with the request's error.
	 */
	void onApplicationUserSubscriptionsFinished(List<ProductInfo> subscriptions, ConnectionError error);

}
