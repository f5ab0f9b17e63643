// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics): it gives trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * The ID is ignored; Google Analytics sends hits under it.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
