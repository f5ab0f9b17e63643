// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): registration gives a token of this device, kept until unregistered; messages are the intents given to the application's receiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFERENCES_NAME = "GoogleCloudMessaging";
    private static final String TOKEN_KEY = "token";

    private final Context _context;

    private GoogleCloudMessaging(Context context) {
        _context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * @return The registration token of this device, the same until {@link #unregister()}.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id");
        }
        String token = _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(TOKEN_KEY, null);
        if (token == null) {
            // A random local value made offline; GCM's register gets its token from Google's
            // servers and blocks.
            token = UUID.randomUUID().toString();
            _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(TOKEN_KEY, token).commit();
        }
        return token;
    }

    public void unregister() throws IOException {
        _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(TOKEN_KEY).commit();
    }

    /**
     * @return The "message_type" extra of a received intent; a plain message has none.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
