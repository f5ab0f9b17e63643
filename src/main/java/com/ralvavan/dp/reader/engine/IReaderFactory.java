package com.ralvavan.dp.reader.engine;

import java.io.Serializable;

/**
 * Prepares the start of a reader on an issue: the launch options, then the intent of the reader
 * that fits the issue's document, handed to the listener.
 */
public interface IReaderFactory {

	interface EventsListener {

		/** @param result the Intent that starts the reader */
		void onDocTypeDetermined(Object result);

		void onDocTypeDeterminationException(Exception e);
	}

	/**
	 * Extras are set before start(); each call adds to the launch options.
	 */
	void putExtraIntegrityInfo(String fingerprint, String issueId);

	void putExtra(String key, String value);

	void putExtra(String key, boolean value);

	void putExtra(String key, Serializable value);

	/**
	 * The result comes through the listener: the Intent on success, the exception otherwise.
	 */
	void start(EventsListener listener);
}
