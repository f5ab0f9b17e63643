package com.ralvavan.dp.connection.exception;

/**
 * Thrown when ConnectionHelper is used before it holds a certificate.
 */
public class ConnectionHelperNotInitializedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers are not made to catch it.
	 */
	public ConnectionHelperNotInitializedException(String message) {
		super(message);
	}
}
