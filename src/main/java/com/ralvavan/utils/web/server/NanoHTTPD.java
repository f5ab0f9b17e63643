package com.ralvavan.utils.web.server;

import android.util.Log;

import java.io.IOException;

/**
 * The served NanoHTTPD (org.nanohttpd), with the runner through which the app starts its servers.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	public NanoHTTPD(String hostname, int port) {
		super(hostname, port);
	}

	/**
	 * Starts servers in the background.
	 */
	public static class ServerRunner {

		/** Starts the server on daemon threads; a server that cannot listen is logged. */
		public static void run(NanoHTTPD server) {
			try {
				// The second argument puts the server on daemon threads. A port that cannot be
				// bound is only logged, and the caller is not told.
				server.start(SOCKET_READ_TIMEOUT, true);
			} catch (IOException e) {
				Log.e("NanoHTTPD", "Cannot start the server", e);
			}
		}
	}
}
