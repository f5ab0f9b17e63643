package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether the purchases of a receipt were restored.
 */
public interface OnTransactionRestoredListener {

	/**
	 * Called once the restore is answered, with its error and the payload string.
	 */
	void onTransactionRestored(ConnectionError error, String payload);

}
