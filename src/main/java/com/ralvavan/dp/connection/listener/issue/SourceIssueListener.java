package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.utils.zave.ZavePart;

import java.util.List;

/**
 * Receives the content source of an issue (older form).
 */
public interface SourceIssueListener {

	/**
	 * Older form of SourceListener: the source comes as separate fields and parts.
	 */
	void onIssueSourceFinished(String issueId, String url, String hashKey, String zipKind, ConnectionError error, List<ZavePart> parts);

}
