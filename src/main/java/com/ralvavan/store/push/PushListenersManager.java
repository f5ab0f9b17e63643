/*
 * Keeps one process-wide list of push notification listeners and delivers each received push to
 * them on the main thread. A listener already in the list is not added again, so it is called once
 * per push. performPushNotificationReceived can be called from any thread, because it posts the
 * loop to a Handler on the context's main looper.
 */
package com.ralvavan.store.push;

import android.content.Context;
import android.os.Handler;

import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.PushNotificationListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the push notifications received, whatever the push store, to the listeners registered
 * here, on the main thread.
 */
public final class PushListenersManager {

    /**
     * Copy-on-write, so the main-thread loop can iterate while listeners are added or removed on
     * other threads, without a ConcurrentModificationException.
     */
    private static final List<PushNotificationListener> sListeners = new CopyOnWriteArrayList<PushNotificationListener>();

    private PushListenersManager() {
    }

    public static void addListener(PushNotificationListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeListener(PushNotificationListener listener) {
        sListeners.remove(listener);
    }

    public static void performPushNotificationReceived(Context context, final PushData pushData) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (PushNotificationListener listener : sListeners) {
                    listener.onPushNotificationReceived(pushData);
                }
            }
        });
    }
}
