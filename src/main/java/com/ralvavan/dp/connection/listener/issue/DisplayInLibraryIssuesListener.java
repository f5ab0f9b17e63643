package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Receives the issues of the user library, and the outcome of changes to it.
 */
public interface DisplayInLibraryIssuesListener {

	/**
	 * Called with the issues of the user library, or with the error.
	 */
	void onGetUserLibraryIssuesFinished(List<IssueInfo> issues, ConnectionError error);

	/**
	 * A removal is answered with issue ids, not issues.
	 */
	void onRemoveFromUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error);

	/**
	 * An addition is answered with issue ids, not issues.
	 */
	void onAddInUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error);

}
