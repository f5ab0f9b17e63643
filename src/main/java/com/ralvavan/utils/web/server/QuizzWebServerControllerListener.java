package com.ralvavan.utils.web.server;

import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Receives the statements of the quizzes (their start, scores and end) to send on: from the
 * native quizzes as maps, from the web quizzes through the reader's local web server.
 */
public interface QuizzWebServerControllerListener extends WebServerControllerListener {

	void onRequestReceived(Map<String, Object> dataMap);

	/** A request of a web quiz; true when it was taken. */
	boolean onRequestReceived(NanoHTTPD.IHTTPSession session);

	/** The statements a web quiz posted, by name the files holding them, for that store. */
	void onRequestReceived(String endpoint, String username, String password, Map<String, String> files);

	/** The requests kept to be sent later. */
	void onRequestSaved(List<String> items);
}
