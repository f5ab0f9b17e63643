// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): sessions and events are taken and nothing is sent.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Every method is empty: unlike the SDK, no session is kept and no event is sent.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setUseHttps(boolean useHttps) {
    }

    public static void setLogEnabled(boolean logEnabled) {
    }

    public static void setLogEvents(boolean logEvents) {
    }

    public static void setLogLevel(int logLevel) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventName) {
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
    }
}
