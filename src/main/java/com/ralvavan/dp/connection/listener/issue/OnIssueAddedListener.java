package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told whether an issue was added to the account.
 */
public interface OnIssueAddedListener {

	/**
	 * Answered with the issue id and the request string of the addition.
	 */
	void onIssueAdded(String issueId, ConnectionError error, String request);

}
