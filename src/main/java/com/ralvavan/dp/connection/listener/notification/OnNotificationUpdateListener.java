package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether the notification settings were updated.
 */
public interface OnNotificationUpdateListener {

	/**
	 * Called once the update is answered; the error carries the outcome.
	 */
	void onNotificationUpdate(ConnectionError error);

}
