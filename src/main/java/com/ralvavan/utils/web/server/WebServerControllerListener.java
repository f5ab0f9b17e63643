package com.ralvavan.utils.web.server;

import java.util.List;
import java.util.Map;

/**
 * Receives the requests of the reader's local web server, to send them on.
 */
public interface WebServerControllerListener {

	/**
	 * A request as it comes.
	 *
	 * @return true when the listener has answered it; else the server reads its body and hands it
	 * on with {@link #onRequestReceived(String, String, String, Map)}
	 */
	boolean onRequestReceived(NanoHTTPD.IHTTPSession session);

	/**
	 * The bodies of a request, to send to an endpoint with its user's name and password.
	 *
	 * @param requests the files holding the bodies, by name
	 */
	void onRequestReceived(String endpoint, String username, String password, Map<String, String> requests);

	/** The keys of the requests kept to be sent later. */
	void onRequestSaved(List<String> items);
}
