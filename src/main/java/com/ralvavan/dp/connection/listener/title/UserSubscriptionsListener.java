/*
 * Callback with a title's subscription products, as ProductInfo objects, together with that
 * title's id and the request's error.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

/**
 * Receives the subscription products of a title.
 */
public interface UserSubscriptionsListener {

	void onUserSubscriptionsFinished(String titleId, List<ProductInfo> subscriptions, ConnectionError error);

}
