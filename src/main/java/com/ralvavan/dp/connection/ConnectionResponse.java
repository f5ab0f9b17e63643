package com.ralvavan.dp.connection;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

/**
 * The outcome of a request to the publishing server: its error, the data as received and as
 * unwrapped, and the URL the request was built as.
 */
public class ConnectionResponse {

	private ConnectionError _connectionError;
	/**
	 * Kept as received. Only the unwrapped map is handed out.
	 */
	private HashMap<String, Object> _encryptedDataMap;
	private HashMap<String, Object> _decryptedDataMap;
	private String _urlRequest;

	public ConnectionError getConnectionError() {
		return _connectionError;
	}

	public void setConnectionError(ConnectionError connectionError) {
		_connectionError = connectionError;
	}

	/**
	 * @return The unwrapped data of the response, null if it had none.
	 */
	public HashMap<String, Object> getDataMap() {
		// Never the map as received.
		return _decryptedDataMap;
	}

	public void setEncryptedDataMap(HashMap<String, Object> encryptedDataMap) {
		_encryptedDataMap = encryptedDataMap;
	}

	public void setDecryptedDataMap(HashMap<String, Object> decryptedDataMap) {
		_decryptedDataMap = decryptedDataMap;
	}

	public String getURLRequest() {
		return _urlRequest;
	}

	/**
	 * The URL the request was built as, kept for reporting.
	 */
	public void setURLRequest(String urlRequest) {
		_urlRequest = urlRequest;
	}
}
