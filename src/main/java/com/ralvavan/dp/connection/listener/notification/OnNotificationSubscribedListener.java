package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether the device was subscribed to notifications.
 */
public interface OnNotificationSubscribedListener {

	/**
	 * Called once the subscription is answered; the error carries the outcome.
	 */
	void onNotificationSubscribed(ConnectionError error);

}
