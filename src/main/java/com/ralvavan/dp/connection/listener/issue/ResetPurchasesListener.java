package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether the purchases of the account were cleared.
 */
public interface ResetPurchasesListener {

	/**
	 * Called once the reset is answered; the error carries the outcome.
	 */
	void onResetPurchasesWithError(ConnectionError error);

}
