/*
 * Callback with a source, returned alongside the id of the issue it belongs to and the request's
 * error.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;

/**
 * Receives a content source.
 */
public interface SourceListener {

	void onSourceInfoRetrieved(String issueId, SourceInfo source, ConnectionError error);

}
