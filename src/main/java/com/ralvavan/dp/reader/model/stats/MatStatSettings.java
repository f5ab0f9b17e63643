package com.ralvavan.dp.reader.model.stats;

/**
 * The MobileAppTracking advertiser that events go to.
 */
public class MatStatSettings extends StatSettings {

	private final String _advertiserId;
	private final String _conversionKey;

	public MatStatSettings(String advertiserId, String conversionKey) {
		_advertiserId = advertiserId;
		_conversionKey = conversionKey;
	}

	@Override
	public int getType() {
		// The number this service's factory is registered under; no equals override, so settings
		// compare by identity.
		return 6;
	}

	public String getAdvertizerID() {
		return _advertiserId;
	}

	public String getConversionKey() {
		return _conversionKey;
	}
}
