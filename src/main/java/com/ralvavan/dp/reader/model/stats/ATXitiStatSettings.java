/*
 * Carries one statistics back end's settings as a value object: seven strings fixed at
 * construction, a type code from getType, and equality and hashing over all seven fields.
 */
package com.ralvavan.dp.reader.model.stats;

import java.util.Arrays;

/**
 * The site of the tag SDK that events go to, with the tags of the kiosk's launch, download and read
 * events.
 */
public class ATXitiStatSettings extends StatSettings {

	private final String _subDomain;
	private final String _siteId;
	private final String _subSiteId;
	private final String _issueId;
	private final String _launchTag;
	private final String _downloadTag;
	private final String _readTag;

	public ATXitiStatSettings(String subDomain, String siteId, String subSiteId, String issueId, String launchTag, String downloadTag,
			String readTag) {
		_subDomain = subDomain;
		_siteId = siteId;
		_subSiteId = subSiteId;
		_issueId = issueId;
		_launchTag = launchTag;
		_downloadTag = downloadTag;
		_readTag = readTag;
	}

	@Override
	public int getType() {
		return 3;
	}

	public String getSubDomain() {
		return _subDomain;
	}

	public String getSiteId() {
		return _siteId;
	}

	public String getSubSiteId() {
		return _subSiteId;
	}

	public String getIssueId() {
		return _issueId;
	}

	public String getLaunchTag() {
		return _launchTag;
	}

	public String getDowloadTag() {
		return _downloadTag;
	}

	public String getReadTag() {
		return _readTag;
	}

	@Override
	public boolean equals(Object other) {
		// Compares field by field through values(); Arrays.equals counts two nulls as equal, so
		// settings missing the same tags still match.
		return other instanceof ATXitiStatSettings && Arrays.equals(values(), ((ATXitiStatSettings) other).values());
	}

	@Override
	public int hashCode() {
		// Built from the same array as equals, so equal settings always hash alike.
		return Arrays.hashCode(values());
	}

	/**
	 * The one list of fields that equality and hashing see; a new field left out here is ignored
	 * by both.
	 */
	private String[] values() {
		return new String[] { _subDomain, _siteId, _subSiteId, _issueId, _launchTag, _downloadTag, _readTag };
	}
}
