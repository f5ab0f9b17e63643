/*
 * Keeps this device's push setup for the kiosk in one controller per application context. The
 * controller owns a push manager built for the Google store profile, and a PushReceiver that is
 * added to the global push listeners when the controller is created. Subscription calls go to the
 * publishing server through ConnectionHelper. The matching flag is written to a private preference
 * file only after a reply without error, so the flags record what the server accepted. Call
 * initialize with the sender id before subscribeToNotifications, which registers with the push
 * service first and then subscribes the titles with the token it gets back.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.store.push.PushListenersManager;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.PushManagerFactory;

import java.util.List;

/**
 * The push notifications of the kiosk: its PushReceiver, registered for the pushes received, and
 * the subscriptions of this device on the publishing server (notifications of the titles,
 * background download, localized notifications), kept in its preferences.
 */
public class PushController {

    private static final String LOG_TAG = "PushController";
    private static final String PREFERENCES_NAME = "PushControllerPreferences";
    /**
     * KEY_SUBSCRIBED and KEY_LOCALIZED are both cleared when unsubscribing. The background
     * download choice is not kept under these keys: PushReceiver stores it itself.
     */
    private static final String KEY_SUBSCRIBED = "SubscribedToNotifications";
    private static final String KEY_LOCALIZED = "SubscribedToLocalizedNotifications";

    private static PushController sInstance;

    private final Context _context;
    private final PushManager _pushManager;
    private final PushReceiver _pushReceiver;
    /**
     * Null until initialize is called; subscribeToNotifications passes it unchanged to the push
     * registration.
     */
    private String _senderId;

    /**
     * One controller for the application (a new application, as each test has, gets a new one),
     * whose receiver is told the pushes from its creation on.
     */
    public static synchronized PushController getInstance(Context context) {
        // A controller built for another application context is replaced. Its receiver is removed
        // from the push listeners first, so pushes do not also reach the old receiver.
        if (sInstance == null || sInstance._context != context.getApplicationContext()) {
            if (sInstance != null) {
                PushListenersManager.removeListener(sInstance._pushReceiver);
            }
            // Holding the application context rather than the caller's keeps this static instance
            // from keeping an activity alive, and makes the identity check above compare like with
            // like.
            sInstance = new PushController(context.getApplicationContext());
        }
        return sInstance;
    }

    private PushController(Context context) {
        _context = context;
        _pushManager = PushManagerFactory.createPushManager(context, PushManagerFactory.PushStoreProfile.GOOGLE);
        _pushReceiver = new PushReceiver(context);
        PushListenersManager.addListener(_pushReceiver);
    }

    /**
     * @param senderId The sender id the push service registers this device with.
     */
    public void initialize(String senderId) {
        _senderId = senderId;
    }

    /**
     * False until a subscription reply without error has been stored; it tells what the server
     * last accepted, not the state of the push registration.
     */
    public boolean isSubscribedToNotifications(Context context) {
        return getPreferences().getBoolean(KEY_SUBSCRIBED, false);
    }

    /**
     * Unlike the other two flags, this one is kept by PushReceiver and is read through the context
     * given.
     */
    public boolean isSubscribedToDownloadInBackground(Context context) {
        return PushReceiver.isDownloadInBackgroundAllowed(context);
    }

    public boolean isSubscribedToLocalizedNotifications(Context context) {
        return getPreferences().getBoolean(KEY_LOCALIZED, false);
    }

    public void allowDownloadInBackground(boolean allow) {
        PushReceiver.allowDownloadInBackground(_context, allow);
    }

    /**
     * Registers this device with the push service, then subscribes its token to the notifications
     * of the titles.
     */
    public void subscribeToNotifications(final List<String> titleIds) {
        // Registration comes first, and the server subscription is made only with the token it
        // yields. A failed registration is only logged and leaves KEY_SUBSCRIBED as it was.
        _pushManager.requestRegister(_senderId, new PushManager.PushRegisterListener() {
            @Override
            public void onPushRegisterCompleted(String token) {
                ConnectionHelper.getInstance(_context).subscribeToNotifications(token, titleIds, new OnNotificationSubscribedListener() {
                    @Override
                    public void onNotificationSubscribed(ConnectionError error) {
                        // apply updates the in-memory preferences at once and writes the file in
                        // the background, so isSubscribedToNotifications sees true straight after
                        // this.
                        if (error.getType() == ConnectionErrorType.NoError) {
                            getPreferences().edit().putBoolean(KEY_SUBSCRIBED, true).apply();
                        }
                    }
                });
            }

            @Override
            public void onPushRegisterFailed(int errorCode) {
                Log.e(LOG_TAG, "Push registration failed: " + errorCode);
            }
        });
    }

    public void unsubscribeToNotification() {
        ConnectionHelper.getInstance(_context).unsubscribeToNotifications(new OnNotificationUnsubscribedListener() {
            @Override
            public void onNotificationUnsubscribed(ConnectionError error) {
                if (error.getType() == ConnectionErrorType.NoError) {
                    // Localized notifications go with the subscription, so both flags are cleared.
                    // The push service registration is dropped only after the server has accepted
                    // the unsubscription.
                    getPreferences().edit().putBoolean(KEY_SUBSCRIBED, false).putBoolean(KEY_LOCALIZED, false).apply();
                    _pushManager.requestUnregister(null);
                }
            }
        });
    }

    /**
     * Sends the last location of this device, so that the notifications of its place reach it.
     */
    public void updateNotificationsLocation() {
        // Stays null when the location permission is missing or the network provider has no last
        // fix; null is then sent as it is.
        Location location = null;
        try {
            location = ((LocationManager) _context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "No location permission", e);
        }
        // A null location here acts like cancelNotificationsLocation: once the server replies
        // without error, KEY_LOCALIZED becomes false.
        updateNotificationsLocation(location);
    }

    public void cancelNotificationsLocation() {
        updateNotificationsLocation(null);
    }

    private void updateNotificationsLocation(final Location location) {
        ConnectionHelper.getInstance(_context).updateNotificationsLocation(location, new OnNotificationUpdateListener() {
            @Override
            public void onNotificationUpdate(ConnectionError error) {
                if (error.getType() == ConnectionErrorType.NoError) {
                    // The flag follows what was sent: a location stores true, null stores false.
                    // With an error reply the flag keeps its old value.
                    getPreferences().edit().putBoolean(KEY_LOCALIZED, location != null).apply();
                }
            }
        });
    }

    private SharedPreferences getPreferences() {
        // MODE_PRIVATE limits the file to this application; each call looks the file up by name,
        // so every method reads and writes the same preferences.
        return _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
