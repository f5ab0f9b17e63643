package com.ralvavan.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask that submit() starts on the parallel pool, so that tasks may wait on one another
 * (get()) without blocking the queue.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SuppressWarnings("unchecked")
    public void submit() {
        // Passing null params means doInBackground gets a null array, not an empty one.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Params[]) null);
    }
}
