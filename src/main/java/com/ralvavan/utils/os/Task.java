package com.ralvavan.utils.os;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Work on one piece of data: doInBackground runs on an executor (or on the caller's thread with
 * run), then postExecute gets its result on the main thread, or onCancelled is called there
 * instead when the task was cancelled.
 *
 * @param <D> the data worked on, in _data
 * @param <R> the result
 */
public abstract class Task<D, R> implements Runnable {

    private static Handler sMainHandler;

    protected D _data;
    /**
     * volatile so that a cancel from any thread is seen by the worker thread and by the main
     * thread.
     */
    private volatile boolean _cancelled;

    public Task(D data) {
        _data = data;
    }

    public abstract R doInBackground();

    /**
     * Called on the main thread with the result, unless the task was cancelled.
     */
    public void postExecute(R result) {
    }

    /**
     * Called on the main thread in place of postExecute when the task was cancelled.
     */
    public void onCancelled() {
    }

    public synchronized void cancel() {
        _cancelled = true;
    }

    public boolean isCancelled() {
        return _cancelled;
    }

    public void executeOnExecutor(Executor executor) {
        executor.execute(this);
    }

    /**
     * Does the work on the calling thread (skipped when already cancelled) and posts the outcome.
     */
    @Override
    public void run() {
        // A task cancelled before it runs skips doInBackground, and onCancelled is called in its
        // place.
        final R result = _cancelled ? null : doInBackground();
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Read again on the main thread, so a cancel during doInBackground, or before this
                // runs, still drops the result and calls onCancelled.
                if (_cancelled) {
                    onCancelled();
                } else {
                    postExecute(result);
                }
            }
        });
    }

    /**
     * Created once, on first use, and shared by all tasks. Bound to the main looper whatever
     * thread calls run.
     */
    private static synchronized Handler mainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
