package com.ralvavan.dp.connection.listener;

/**
 * Told whether ConnectionHelper could read its certificate.
 */
public interface OnConnectionHelperInitializedListener {

	/**
	 * False when the certificate could not be read.
	 */
	void onConnectionHelperInitialized(boolean initializationSuccess);

}
