package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs work on the main thread from any thread.
 */
public class SafeHandler {

    private static SafeHandler sInstance;

    /**
     * The handler is bound to the main looper, whichever thread first builds the instance.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    public static synchronized SafeHandler getInstance() {
        if (sInstance == null) {
            sInstance = new SafeHandler();
        }
        return sInstance;
    }

    /**
     * @return a new handler of the main thread
     */
    public Handler createHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public void post(Runnable runnable) {
        _handler.post(runnable);
    }

    /**
     * Runs the runnable on the main thread and returns once it has run: at once when called on the
     * main thread, else by posting it and waiting.
     */
    public void postAndWait(final Runnable runnable) {
        // On the main thread the runnable runs directly, because posting and waiting there would
        // block the only thread that could run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // Counting down in finally means a throwing runnable never leaves the caller
                    // waiting for ever.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, though the runnable may still run later. The
            // interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
