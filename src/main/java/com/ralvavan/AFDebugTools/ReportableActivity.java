package com.ralvavan.AFDebugTools;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Base of the screens that report their lifecycle to the debug log, so that a debug report tells
 * which screens were shown and in what order.
 */
public class ReportableActivity extends Activity {

    public final static String LOG_TAG = "ReportableActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, getClass().getSimpleName() + " created");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, getClass().getSimpleName() + " resumed");
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, getClass().getSimpleName() + " paused");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, getClass().getSimpleName() + " destroyed");
        super.onDestroy();
    }
}
