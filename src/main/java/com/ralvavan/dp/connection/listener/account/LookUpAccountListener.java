package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether an account exists.
 */
public interface LookUpAccountListener {

	/**
	 * Called once the lookup is answered; the controller reads an error of type NoError as
	 * "account found".
	 */
	void onLookUpAccountFinished(ConnectionError error);

}
