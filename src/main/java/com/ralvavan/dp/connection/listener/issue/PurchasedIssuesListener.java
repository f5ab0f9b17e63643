/*
 * Callback handing over the acquired issues together with the error that reports whether the
 * request succeeded.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Receives the issues the user acquired.
 */
public interface PurchasedIssuesListener {

	void onPurchasedIssuesFinished(List<IssueInfo> issues, ConnectionError error);

}
