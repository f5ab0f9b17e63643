/*
 * Implements push registration over Google Cloud Messaging. The constructor obtains one GCM client
 * from the context that the PushManager superclass stores, and both requests reuse it. Register
 * and unregister each run the blocking GCM call in an AsyncTask background step, then report to
 * the optional listener from onPostExecute on the main thread. A failed call is reported with an
 * error code derived from the current Google Play Services status rather than from the caught
 * exception.
 */
package com.ralvavan.store.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GooglePushManager extends PushManager {

    private GoogleCloudMessaging _googleCloudMessaging;

    private static final String LOG_TAG = GooglePushManager.class.getSimpleName();

    public GooglePushManager(Context context) {
        super(context);
        // Relies on _context having been set by the superclass constructor, so it must follow the
        // super call.
        _googleCloudMessaging = GoogleCloudMessaging.getInstance(_context);
    }

    @Override
    public PushManagerFactory.PushStoreProfile getPushStoreProfile() {
        return PushManagerFactory.PushStoreProfile.GOOGLE;
    }

    @Override
    public boolean isPushSupported() {
        boolean supported = false;
        try {
            // Any non-SUCCESS status, or an exception thrown by the check, leaves supported false.
            supported = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return supported;
    }

    @Override
    public void requestRegister(final String senderId, final PushRegisterListener pushRegisterListener) {

        AsyncTask<Void, Void, Void> createPush = new AsyncTask<Void, Void, Void>() {

            String _token;
            // Starts true and only an IOException clears it; _token is read only while this stays
            // true.
            boolean _success = true;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Blocking network call that returns the registration token for this sender
                    // id.
                    _token = _googleCloudMessaging.register(senderId);
                } catch (IOException e) {
                    _success = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (_success) {
                    Log.i(LOG_TAG, "Register to Google Cloud Messaging successful. (token = " + _token + ")");
                    if (pushRegisterListener != null) {
                        pushRegisterListener.onPushRegisterCompleted(_token);
                    }
                } else {
                    Log.e(LOG_TAG, "Register to Google Cloud Messaging failed");
                    if (pushRegisterListener != null) {
                        // The code describes Play Services status at callback time, so a failure
                        // while services report SUCCESS maps to PUSH_SERVICE_ERROR.
                        pushRegisterListener.onPushRegisterFailed(getPushErrorCode());
                    }
                }
                super.onPostExecute(aVoid);
            }
        };

        // A new task is built per request because an AsyncTask instance can execute only once.
        createPush.execute();
    }

    @Override
    public void requestUnregister(final PushUnregisterListener pushUnregisterListener) {
        AsyncTask<Void, Void, Void> unregisterPush = new AsyncTask<Void, Void, Void>() {

            boolean _success = true;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Same pattern as registration: only an IOException marks failure.
                    _googleCloudMessaging.unregister();
                } catch (IOException e) {
                    _success = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (_success) {
                    Log.i(LOG_TAG, "Unregister to Google Cloud Messaging successful.");
                    if (pushUnregisterListener != null) {
                        pushUnregisterListener.onPushUnregisterCompleted();
                    }
                } else {
                    Log.e(LOG_TAG, "Unregister to Google Cloud Messaging failed");
                    if (pushUnregisterListener != null) {
                        pushUnregisterListener.onPushUnregisterFailed(getPushErrorCode());
                    }
                }
                super.onPostExecute(aVoid);
            }
        };

        unregisterPush.execute();
    }

    /**
     * Maps the Play Services availability code to a PushManager error constant; for example
     * SERVICE_DISABLED gives PUSH_SERVICE_DISABLED, and any unlisted code, including SUCCESS,
     * falls through to PUSH_SERVICE_ERROR.
     */
    private int getPushErrorCode() {
        int googlePlayServicesCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);
        int errorCode;
        if (googlePlayServicesCode == ConnectionResult.SERVICE_INVALID)
            errorCode = PushManager.PUSH_SERVICE_INVALID;
        else if (googlePlayServicesCode == ConnectionResult.SERVICE_DISABLED)
            errorCode = PushManager.PUSH_SERVICE_DISABLED;
        else if (googlePlayServicesCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
            errorCode = PushManager.PUSH_SERVICE_VERSION_UPDATE_REQUIRED;
        else if (googlePlayServicesCode == ConnectionResult.SERVICE_MISSING)
            errorCode = PushManager.PUSH_SERVICE_MISSING;
        else
            errorCode = PushManager.PUSH_SERVICE_ERROR;
        return errorCode;
    }

}
