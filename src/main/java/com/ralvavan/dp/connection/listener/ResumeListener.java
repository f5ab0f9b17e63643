package com.ralvavan.dp.connection.listener;

/**
 * Told, when the application resumes, that its account was logged out elsewhere.
 */
public interface ResumeListener {

	/**
	 * Called without arguments once the account was logged out elsewhere.
	 */
	void onAccountRemotelyDisconnected();

}
