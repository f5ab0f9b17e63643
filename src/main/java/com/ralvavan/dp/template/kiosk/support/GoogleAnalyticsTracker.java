/*
 * Sends Google Analytics events through one Tracker, which the constructor builds from the
 * tracking ID string resource. Issue events take the issue name as category, with the id as the
 * alternative, and carry the caller's action. Each event is logged at info level just before it is
 * sent.
 */
package com.ralvavan.dp.template.kiosk.support;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.StringUtils;
import com.codesrousseau.codesrousseau.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsTracker {

    private Tracker tracker;

    public GoogleAnalyticsTracker(@NonNull Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // Every instance asks GoogleAnalytics for a new Tracker, so each new
        // GoogleAnalyticsTracker means one more tracker setup.
        this.tracker = analytics.newTracker(context.getString(R.string.afdptek_public_stat_googleanalytics_id));
    }

    public void sendIssueEvent(@NonNull Issue issue, @NonNull String action) {
        sendEvent(StringUtils.firstNonNullOrEmpty(issue.getName(), issue.getId()), action);
    }

    public void sendEvent(@NonNull String category, @NonNull String action) {
        Log.i("StatsController", "sendEvent(\"" + category + "\", \"" + action + "\")");
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }
}
