package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when a session with the publishing server is open, or why not.
 */
public interface OnConnectionEstablishedListener {

	/**
	 * Gets the error when the session could not be opened.
	 */
	void onConnectionEtablished(ConnectionError error);

}
