// Stand-in for the MobileAppTracking SDK (com.mobileapptracker.MobileAppTracker): sessions and events are taken and nothing is sent.
package com.mobileapptracker;

import android.content.Context;

public class MobileAppTracker {

    public static MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        return new MobileAppTracker();
    }

    public void measureSession() {
    }

    public void setUserId(String userId) {
    }

    public void measureEvent(MATEvent event) {
    }
}
