package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether the server sent the account a new password.
 */
public interface ForgottenPasswordListener {

	void onForgottenPasswordRequestSent(ConnectionError error);

}
