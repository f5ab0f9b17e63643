package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether the device was unsubscribed from notifications.
 */
public interface OnNotificationUnsubscribedListener {

	/**
	 * Called once the unsubscription is answered; the error carries the outcome.
	 */
	void onNotificationUnsubscribed(ConnectionError error);

}
