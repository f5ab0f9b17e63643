/*
 * Records a score for a content in ElementStorage on the reader's executor, keeping it only when
 * it beats the stored best, then calls the listener on the main looper.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.dp.reader.layoutelements.ElementStorage;

/**
 * Keeps the best score reached on a content, then tells the listener on the main thread.
 */
public class ScoreSaveTask {

	public interface Listener {

		void notifyScoreSaved();
	}

	private final Context context;
	private final String contentId;
	private final Listener listener;
	private final long score;

	public ScoreSaveTask(Context context, String contentId, Listener listener, long score) {
		// The application context is kept, since the work runs later on another thread and may
		// outlive the caller.
		this.context = context.getApplicationContext();
		this.contentId = contentId;
		this.listener = listener;
		this.score = score;
	}

	public void execute() {
		ReaderExecutors.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				ElementStorage storage = ElementStorage.getInstance(context);
				// A content never scored reads as "0", so its first positive score is kept.
				long best = Long.parseLong(storage.getString(contentId, "score", "0"));
				if (score > best) {
					storage.putString(contentId, "score", String.valueOf(score));
				}
				// The listener is called whether or not the score was written, and always on the
				// main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.notifyScoreSaved();
					}
				});
			}
		});
	}
}
