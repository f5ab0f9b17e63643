package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether an account was created.
 */
public interface OnAccountCreationListener {

	/**
	 * Called once the creation is answered; the error carries the outcome.
	 */
	void onAccountCreationFinished(ConnectionError error);

}
