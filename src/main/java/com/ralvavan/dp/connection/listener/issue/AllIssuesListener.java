/*
 * Issues of a title; KioskKitController's paginated implementation forwards this form to the
 * moreToLoad form with false.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Receives the issues of a title.
 */
public interface AllIssuesListener {

	void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError error);

}
