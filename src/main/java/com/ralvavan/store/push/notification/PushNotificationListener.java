package com.ralvavan.store.push.notification;

import com.ralvavan.store.push.model.PushData;

/**
 * Receives the push notifications of the application.
 */
public interface PushNotificationListener {

    /**
     * PushListenersManager calls this on the main thread.
     */
    void onPushNotificationReceived(PushData pushData);

}
