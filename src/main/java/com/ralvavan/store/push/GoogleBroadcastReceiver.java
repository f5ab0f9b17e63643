/*
 * Receives Google Cloud Messaging broadcasts, logs their extras, and hands the same intent to
 * GoogleIntentService while holding a wake lock that the service releases through
 * completeWakefulIntent.
 */
package com.ralvavan.store.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.ralvavan.utils.StringUtils;

public class GoogleBroadcastReceiver extends WakefulBroadcastReceiver {

    private String LOG_TAG = GoogleBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(LOG_TAG, "PushBroadcastReceiver received GCM message.");
        Log.v(LOG_TAG, "Bundle : " + StringUtils.bundleToString(intent.getExtras()));

        // Redirects the received intent, extras intact, to the service class within this package.
        startWakefulService(context, (intent.setComponent(new ComponentName(context.getPackageName(), GoogleIntentService.class.getName()))));
        setResultCode(Activity.RESULT_OK);
    }
}
