package com.ralvavan.utils.web.server;

import java.util.Map;

/**
 * Receives the statements of the quizzes (their start, scores and end) to send on: from the
 * native quizzes as maps, from the web quizzes through the reader's local web server.
 */
public interface QuizzWebServerControllerListener extends WebServerControllerListener {

	/**
	 * An overload of the inherited methods, told apart by its single Map argument.
	 */
	void onRequestReceived(Map<String, Object> dataMap);
}
