package com.ralvavan.dp.reader.model.stats;

import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * One event of the reader or the kiosk, as the stats services receive it.
 */
public class StatEvent {

	private String _userId;
	private String _applicationName;
	private String _pageId;
	private String _issueId;
	private String _issueName;
	private String _title;
	private String _statsInfo;
	private String _appId;
	private String _transactionId;
	private String _sku;
	private String _storeName;
	private String _itemName;
	private String _price;
	private Date _date;
	private StatEventType _type;
	private HashMap<String, Object> _extraInfos;

	/**
	 * @param pattern a String.format pattern over the issue id, page id and title, or null
	 * @return The name of the event's page.
	 */
	public String getPageName(String pattern) {
		// Example: pattern "%s/%s" with issue "I1" and page "P3" gives "I1/P3"; the title, as
		// third argument, is not used by that pattern.
		return pattern == null ? _pageId : String.format(pattern, _issueId, _pageId, _title);
	}

	/**
	 * @return The fields that are set, under their names (the date in milliseconds, the type by
	 * name), and the extra infos beside them.
	 */
	public HashMap<String, Object> toDictionnary() {
		HashMap<String, Object> dictionary = new HashMap<String, Object>();
		// Name and value pairs alternate, even index the key and odd the value; a new field needs
		// both, in that order, or the loop pairs them wrongly. The date goes as milliseconds since
		// the epoch.
		Object[] fields = { "userId", _userId, "applicationName", _applicationName, "pageId", _pageId, "issueId", _issueId, "issueName",
				_issueName, "title", _title, "statsInfo", _statsInfo, "appId", _appId, "transactionId", _transactionId, "sku", _sku,
				"storeName", _storeName, "itemName", _itemName, "price", _price, "date", _date == null ? null : _date.getTime(), "type", _type == null ? null : _type.toString() };
		for (int i = 0; i < fields.length; i += 2) {
			// Null fields are left out, so every key holds a set value.
			if (fields[i + 1] != null) {
				dictionary.put((String) fields[i], fields[i + 1]);
			}
		}
		if (_extraInfos != null) {
			// Extra infos go in last and replace a field of the same name, e.g. an extra "pageId";
			// their nulls are kept.
			dictionary.putAll(_extraInfos);
		}
		return dictionary;
	}

	/**
	 * @return The currency of the device's country, that of the store's prices.
	 */
	public String getCurrency() {
		// Follows the default locale, not the store; Currency.getInstance throws
		// IllegalArgumentException when that locale has no supported country.
		return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
	}

	public String getUserId() {
		return _userId;
	}

	public void setUserId(String userId) {
		_userId = userId;
	}

	public String getApplicationName() {
		return _applicationName;
	}

	public void setApplicationName(String applicationName) {
		_applicationName = applicationName;
	}

	public String getPageId() {
		return _pageId;
	}

	public void setPageId(String pageId) {
		_pageId = pageId;
	}

	public String getIssueId() {
		return _issueId;
	}

	public void setIssueId(String issueId) {
		_issueId = issueId;
	}

	public String getIssueName() {
		return _issueName;
	}

	public void setIssueName(String issueName) {
		_issueName = issueName;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getStatsInfo() {
		return _statsInfo;
	}

	public void setStatsInfo(String statsInfo) {
		_statsInfo = statsInfo;
	}

	public String getAppId() {
		return _appId;
	}

	public void setAppId(String appId) {
		_appId = appId;
	}

	public String getTransactionId() {
		return _transactionId;
	}

	public void setTransactionId(String transactionId) {
		_transactionId = transactionId;
	}

	public String getSku() {
		return _sku;
	}

	public void setSku(String sku) {
		_sku = sku;
	}

	public String getStoreName() {
		return _storeName;
	}

	public void setStoreName(String storeName) {
		_storeName = storeName;
	}

	public String getItemName() {
		return _itemName;
	}

	public void setItemName(String itemName) {
		_itemName = itemName;
	}

	public String getPrice() {
		return _price;
	}

	public void setPrice(String price) {
		_price = price;
	}

	public Date getDate() {
		return _date;
	}

	public void setDate(Date date) {
		_date = date;
	}

	public StatEventType getType() {
		return _type;
	}

	public void setType(StatEventType type) {
		_type = type;
	}

	public HashMap<String, Object> getExtraInfos() {
		return _extraInfos;
	}

	public void setExtraInfos(HashMap<String, Object> extraInfos) {
		_extraInfos = extraInfos;
	}
}
