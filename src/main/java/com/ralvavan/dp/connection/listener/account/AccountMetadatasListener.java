package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the URL of the account's metadata.
 */
public interface AccountMetadatasListener {

	/**
	 * The error comes first here and the URL last.
	 */
	void onAccountMetadatasRetrieved(ConnectionError error, String url);

}
