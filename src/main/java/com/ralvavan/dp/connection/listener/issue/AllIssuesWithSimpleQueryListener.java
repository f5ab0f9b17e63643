package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives the issues of title queries, by title identifier.
 */
public interface AllIssuesWithSimpleQueryListener {

	/**
	 * Each key is the title identifier of a TitleQuery, with the issues found for it.
	 */
	void onAllIssuesWithSimpleQueryFinished(HashMap<String, ArrayList<IssueInfo>> issuesByTitle, ConnectionError error);

}
