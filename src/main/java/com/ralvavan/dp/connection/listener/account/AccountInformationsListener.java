package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.Map;

/**
 * Receives the informations of the linked account.
 */
public interface AccountInformationsListener {

	void onAccountInformationsRetrieved(ConnectionError error, Map<String, String> informations);

}
