package com.ralvavan.utils.os;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs what it is given one after the other, on one background thread of its own.
 */
public class SingleThreadExecutor implements IExecutor {

    private final ExecutorService _executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "SingleThreadExecutor");
            // A daemon thread, so queued work never keeps the process's VM from exiting. Tasks run
            // in the order given, one at a time.
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    public void execute(Runnable runnable) {
        _executor.execute(runnable);
    }
}
