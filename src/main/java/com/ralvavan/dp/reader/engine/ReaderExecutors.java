package com.ralvavan.dp.reader.engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The reader's background thread (searches, page loads), one task after the other; it stops when
 * the reader closes.
 */
public class ReaderExecutors {

	private static ExecutorService executor;

	public static synchronized ExecutorService getExecutor() {
		if (executor == null) {
			// One thread, so tasks run one at a time in the order given.
			executor = Executors.newSingleThreadExecutor();
		}
		return executor;
	}

	public static synchronized void shutdown() {
		if (executor != null) {
			// shutdownNow interrupts the running task and drops the queued ones; the next
			// getExecutor builds a new executor.
			executor.shutdownNow();
			executor = null;
		}
	}
}
