// Stand-in for the tag SDK's client (com.tracking.TrackingClient, a Xiti-style tagger): set up for a site, it dispatches nothing.
package com.tracking;

import android.content.Context;

public class TrackingClient {

    public static TrackingClient init(Context context, String subDomain, String siteId, String subSiteId) {
        return new TrackingClient();
    }

    public static void dispatch() {
    }
}
