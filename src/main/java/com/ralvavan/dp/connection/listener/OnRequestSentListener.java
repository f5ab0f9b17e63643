package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.ConnectionResponse;
import com.ralvavan.utils.web.HTTPRequest;

import java.util.Map;

/**
 * Told of the requests sent to the publishing server.
 */
public interface OnRequestSentListener {

	/**
	 * Called on the connection thread once the answer of a request is parsed.
	 *
	 * @param pattern The kind of server called.
	 * @param service The service called.
	 */
	void onRequestSent(HTTPRequest request, ConnectionResponse response, Map<String, Object> tagInfoMap, String pattern, String service);

}
