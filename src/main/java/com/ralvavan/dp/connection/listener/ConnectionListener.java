/*
 * Gathers in one type the callbacks of every ConnectionHelper request by extending the per-request
 * listener interfaces, so one object can receive all results. It adds callbacks for the issue
 * images and the issues metadata.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;

import java.util.HashMap;

/**
 * Receives the results of every kind of ConnectionHelper request.
 */
public interface ConnectionListener extends OnConnectionEstablishedListener, OnAccountCreationListener, LookUpAccountListener, OnAccountLinkedListener,
		OnAccountUnlinkedListener, OnNotificationSubscribedListener, OnNotificationUnsubscribedListener, AllIssuesListener, SourceIssueListener,
		OnTransactionRestoredListener, UserSubscriptionsListener {

	/**
	 * The four image callbacks get only the result map and no ConnectionError argument.
	 */
	void onIssueThumbFinished(HashMap<String, Object> result);

	void onIssueMiniThumbFinished(HashMap<String, Object> result);

	void onIssuePreviewFinished(HashMap<String, Object> result);

	void onIssueSummaryFinished(HashMap<String, Object> result);

	/**
	 * Unlike the image callbacks, this one also receives the request's ConnectionError.
	 */
	void onIssuesMetadataFinished(HashMap<String, Object> result, ConnectionError error);

}
