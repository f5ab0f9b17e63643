package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether a subscription was added to the account.
 */
public interface OnSubscriptionAddedListener {

	/**
	 * Answered with the title, the product and the request string of the addition.
	 */
	void onSubscriptionAdded(String titleId, String productId, ConnectionError error, String request);

}
