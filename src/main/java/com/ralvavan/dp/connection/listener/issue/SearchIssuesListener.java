package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Receives the issues found for search terms.
 */
public interface SearchIssuesListener {

	/**
	 * Called with the issues found, or with the error of the search.
	 */
	void onSearchIssuesFinished(List<IssueInfo> issues, ConnectionError error);

}
