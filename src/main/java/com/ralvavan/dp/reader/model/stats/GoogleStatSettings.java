package com.ralvavan.dp.reader.model.stats;

/**
 * The Google Analytics property that events go to.
 */
public class GoogleStatSettings extends StatSettings {

	private final String _accountId;
	private final String _issueId;

	public GoogleStatSettings(String accountId, String issueId) {
		_accountId = accountId;
		_issueId = issueId;
	}

	@Override
	public int getType() {
		// No equals override: two settings with the same account compare by identity.
		return 4;
	}

	public String getAccountID() {
		return _accountId;
	}

	public String getIssueId() {
		return _issueId;
	}
}
