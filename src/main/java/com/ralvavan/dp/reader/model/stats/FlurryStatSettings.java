package com.ralvavan.dp.reader.model.stats;

import java.util.Arrays;

/**
 * The Flurry application that events go to.
 */
public class FlurryStatSettings extends StatSettings {

	private final String _apiKey;
	private final String _issueId;

	public FlurryStatSettings(String apiKey, String issueId) {
		_apiKey = apiKey;
		_issueId = issueId;
	}

	@Override
	public int getType() {
		// The number this service's factory is registered under in StatOperationFactory.
		return 5;
	}

	public String getApiKey() {
		return _apiKey;
	}

	public String getIssueId() {
		return _issueId;
	}

	@Override
	public boolean equals(Object other) {
		// Equal when the API key and issue id are both equal, nulls included.
		return other instanceof FlurryStatSettings && Arrays.equals(values(), ((FlurryStatSettings) other).values());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values());
	}

	private String[] values() {
		return new String[] { _apiKey, _issueId };
	}
}
