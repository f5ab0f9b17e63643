package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether the device was unlinked from its account.
 */
public interface OnAccountUnlinkedListener {

	/**
	 * Called once the unlink is answered; on NoError the controller forgets the account metadata
	 * URL.
	 */
	void onAccountUnlinked(ConnectionError error);

}
