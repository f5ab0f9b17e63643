package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether the device was linked with an account.
 */
public interface OnAccountLinkedListener {

	/**
	 * Called once the link is answered; on NoError the controller then asks for the account
	 * metadata.
	 */
	void onAccountLinked(ConnectionError error);

}
