package com.ralvavan.dp.reader.layoutelements.webview.server;

import android.content.Context;
import android.util.Log;

import com.ralvavan.utils.web.server.NanoHTTPD;
import com.ralvavan.utils.web.server.WebServerControllerListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The local web server of the quiz pages, on this device at {@link #PORT}: the statements that a
 * page sends (POST or PUT) are handed to the listener with the endpoint, user name and password
 * they are to be sent to, each body in a file.
 */
public class QuizzWebServer extends NanoHTTPD {

	/**
	 * Fixed, so only one such server can be bound at a time.
	 */
	public static final int PORT = 18233;

	private final Context context;
	private WebServerControllerListener listener;
	private String endPoint;
	private String userName;
	private String password;

	public QuizzWebServer(Context context) {
		// Bound to loopback, so only this device can reach it.
		super("127.0.0.1", PORT);
		// The application context, so the server holds no activity.
		this.context = context.getApplicationContext();
	}

	public void setListener(WebServerControllerListener listener) {
		this.listener = listener;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public Response serve(IHTTPSession session) {
		// With no listener, every request gets 503.
		if (listener == null) {
			return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "");
		}
		// When the listener's first look returns true, the request is answered OK with nothing
		// more done.
		if (listener.onRequestReceived(session)) {
			return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
		}
		// Any other method gets 405.
		if (session.getMethod() != Method.POST && session.getMethod() != Method.PUT) {
			return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "");
		}
		Map<String, String> files = new HashMap<String, String>();
		try {
			// The library stores upload bodies in temporary files and puts their paths in the map.
			session.parseBody(files);
			// A small raw POST body comes as text: it is kept in a file like the others.
			String postData = files.get("postData");
			if (postData != null) {
				File file = File.createTempFile("quizz", ".json", context.getCacheDir());
				Files.write(file.toPath(), postData.getBytes(StandardCharsets.UTF_8));
				files.put("postData", file.getPath());
			}
		} catch (IOException | ResponseException e) {
			Log.w("QuizzWebServer", "Cannot read " + session.getUri(), e);
			// An unreadable body gets 400, and the listener is not called.
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "");
		}
		// Any of the three may be null if its setter was never called.
		listener.onRequestReceived(endPoint, userName, password, files);
		return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
	}
}
