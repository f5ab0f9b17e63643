package com.ralvavan.dp.connection.listener;

/**
 * Told, while the certificate holds no licence of the application, that it runs in demo mode.
 */
public interface DemoListener {

	/**
	 * Called without arguments while the certificate holds no licence of the application.
	 */
	void onDemoEnabled();

}
