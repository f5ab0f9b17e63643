package com.ralvavan.utils.web.server;

import java.util.Map;

/**
 * Receives the statements of the quizzes (their start, scores and end) to send on.
 */
public interface QuizzWebServerControllerListener extends WebServerControllerListener {

	void onRequestReceived(Map<String, Object> dataMap);
}
