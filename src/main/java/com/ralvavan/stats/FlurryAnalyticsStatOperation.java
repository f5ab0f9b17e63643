/*
 * Logs stat events through the static FlurryAgent. sendStat opens a session on first use or when
 * the settings change, then logs one event chosen by the event type. The static settings field is
 * the session state shared by every instance: non-null means a session was started. release ends
 * the session and clears that field, so the next send starts a new session. Only READ, SUBLAYOUT
 * and CONTENT_VIEW events, and events with non-empty stats info, lead to a log call.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.model.stats.FlurryStatSettings;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatEventType;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryAnalyticsStatOperation extends StatOperation{

    /*****************
    /* ATTRIBUTS
    ******************/
    private static FlurryStatSettings settings = null;


    @Override
    protected Object process(Object data) throws Exception {
        return sendStat((String) data);
    }

    /*****************
    /* INIT
    ******************/
    public FlurryAnalyticsStatOperation(Context context, StatEvent event, int key, StatSettings settings) {
        super(context, event, key, settings);
    }

    public FlurryAnalyticsStatOperation(Context context, int key, HashMap<String, Object> hashMap){
        super(context,key,hashMap);
    }

    /*****************
    /* ACTION
    ******************/
    private void configureSession(Context context,StatSettings settings)
    {
        // A settings change ends the old session before starting the new one, but only when one
        // was opened. For example, the first call skips onEndSession, while a later call with
        // unequal settings ends the old session and then restarts.
        if (FlurryAnalyticsStatOperation.settings == null || FlurryAnalyticsStatOperation.settings.equals(settings) == false) {
            if (FlurryAnalyticsStatOperation.settings != null) {
                FlurryAgent.onEndSession(context);
            }
            FlurryAnalyticsStatOperation.settings = (FlurryStatSettings) settings;

            // These agent options are applied again for every new session: location reporting off,
            // HTTPS on, and verbose logging of events.
            FlurryAgent.setReportLocation(false);
            FlurryAgent.setUseHttps(true);
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogEvents(true);
            FlurryAgent.setLogLevel(Log.VERBOSE);

            FlurryAgent.onStartSession(this._context, ((FlurryStatSettings) this.currentSettings).getApiKey());
        }
    }

    protected Boolean sendStat(String data) throws Exception {
        this.configureSession(this._context, this.currentSettings);

        // Without settings nothing is logged, but the method still returns true.
        if (this.currentSettings != null) {
            if (this.currentEvent.getType() == StatEventType.READ
                    || this.currentEvent.getType() == StatEventType.SUBLAYOUT ) {
                String name = this.currentEvent.getPageName(this.currentSettings.getPagePattern());
                // If the page name comes back null, a READ or SUBLAYOUT event logs nothing.
                if (name != null) {
                    FlurryAgent.logEvent(name);
                }


            }else if(this.currentEvent.getType() == StatEventType.CONTENT_VIEW) {
                FlurryAgent.logEvent(this.currentEvent.getPageId());
            }
            else if (TextUtils.isEmpty(this.currentEvent.getStatsInfo()) == false) {
                // The anonymous HashMap subclass refers to the enclosing operation, which is why
                // the qualified FlurryAnalyticsStatOperation.this is used inside it.
                HashMap<String, String> params = new HashMap<String, String>() {{
                    put("label", FlurryAnalyticsStatOperation.this.currentEvent.getStatsInfo());
                    put("action", FlurryAnalyticsStatOperation.this.currentEvent.getType().toString());
                }};


                if (this.currentEvent.getExtraInfos() != null && this.currentEvent.getExtraInfos().containsKey("dur")) {
                    // "dur" must be a Long, or the cast throws ClassCastException. It is cut to an
                    // int before being turned into text, so 1500L becomes the value "1500".
                    params.put("value", Integer.toString(((Long)this.currentEvent.getExtraInfos().get("dur")).intValue()));
                }

                String issueId = this.settings.getIssueId();
                // The event is named by the settings' issue id when non-empty, otherwise by the
                // event's own issue id.
                FlurryAgent.logEvent(TextUtils.isEmpty(issueId) ? this.currentEvent.getIssueId() : issueId, params);
            }
        }


        return true;
    }

    /*****************
    /* OVERRIDEN
    ******************/
    @Override
    public void release() {
        super.release();

        // EndSession
        FlurryAgent.onEndSession(this._context);
        // Clearing the static settings makes the next sendStat open a fresh session without
        // calling onEndSession again.
        FlurryAnalyticsStatOperation.settings = null;
    }
}
