package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Receives issues with the other data of the response.
 */
public interface OnIssuesInfoRetrievedListener {

	/**
	 * infos carries the other data of the response beside the issues.
	 */
	void onIssuesInfoRetrieved(List<IssueInfo> issues, HashMap<String, Object> infos, ConnectionError error);

}
