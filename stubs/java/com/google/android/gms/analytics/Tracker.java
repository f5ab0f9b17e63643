// Stand-in for Google Analytics' tracker (com.google.android.gms.analytics.Tracker): hits are taken and nothing is sent.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void set(String key, String value) {
    }

    /**
     * Kept nowhere here; Google Analytics adds it to later hits.
     */
    public void setScreenName(String screenName) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
    }
}
