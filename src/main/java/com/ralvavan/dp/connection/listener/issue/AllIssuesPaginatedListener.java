package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Receives the issues of a title page by page.
 */
public interface AllIssuesPaginatedListener extends AllIssuesListener {

	/**
	 * @param moreToLoad Whether issues follow the page
	 */
	void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, boolean moreToLoad, ConnectionError error);

}
