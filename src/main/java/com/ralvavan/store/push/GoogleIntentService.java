package com.ralvavan.store.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.store.push.model.PushData;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GoogleIntentService extends IntentService {

    public static final String LOG_TAG = "GoogleIntentService";

    public GoogleIntentService() {
        super(GoogleIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // isEmpty() forces the Bundle to unparcel; an intent with no extras skips all handling but
        // still releases the wake lock below.
        if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; any other message type
             * is ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i(LOG_TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(LOG_TAG, "Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Only plain messages are decoded and sent to the listeners; send-error and
                // deleted types are logged, and any other type is dropped.
                PushData pushData = PushManager.decodePushData(extras);

                // notify the push listeners
                PushListenersManager.performPushNotificationReceived(getApplicationContext(), pushData);

                // pushData is never null here, but getMessage() may be, so this log can print
                // "null".
                Log.i(LOG_TAG, "Push message received : " + pushData.getMessage());

            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GoogleBroadcastReceiver.completeWakefulIntent(intent);

    }
}
