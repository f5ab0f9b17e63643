package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Receives the issues asked for by id.
 */
public interface IssuesByIdListener {

	/**
	 * Called with the issues asked for, or with the error of the request.
	 */
	void onIssuesByIdFinished(List<IssueInfo> issues, ConnectionError error);

}
