package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * The kiosk's issue that the reader shows, handed to the reader by the kiosk.
 */
public class IssueData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _issueId;

	public String getIssueId() {
		return _issueId;
	}

	public void setIssueId(String issueId) {
		_issueId = issueId;
	}
}
