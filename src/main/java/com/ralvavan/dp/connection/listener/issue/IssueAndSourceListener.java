/*
 * Callback for an issue and its source; KioskKitController stores the issue only with a NoError
 * error and a non-null issue.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;

/**
 * Receives an issue with its content source.
 */
public interface IssueAndSourceListener {

	void onIssueAndSourceFinished(IssueInfo issue, SourceInfo source, ConnectionError error);

}
