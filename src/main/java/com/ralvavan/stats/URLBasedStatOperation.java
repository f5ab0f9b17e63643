package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.utils.web.HTTPRequest;

import java.util.HashMap;

/**
 * Class providing the functionality to post stats depending on an {@link StatEvent} when a generic url is provided.
 */
public class URLBasedStatOperation extends WebStatOperation {

    /**
     * Use this method to construct the operation that will restore a web stats operation which was saved.
     * @param context the current _context.
     * @param type the type of stats to send.
     * @param parameters the parameters used to restore information about what has to be sent.
     */
    public URLBasedStatOperation(Context context, int type, HashMap<String, Object> parameters) {
        super(context, type, parameters);
    }

    /**
     * Use this method to construct the operation that will post the stat event.
     * @param _context the current _context.
     * @param type the type of stats to send.
     * @param currentEvent the event to be posted.
     * @param settings the stats settings provided by the factory.
     */
    public URLBasedStatOperation(Context _context, StatEvent currentEvent, int type, StatSettings settings) {
        super(_context, currentEvent, type, settings);
    }

    @Override
    protected String getUrl() {
        // If we restore, then we just use the saved information.
        // we use this method, for example, if we can not send the stat because of no network.
        // So we have this operation that is able to restore themselve to try to retry later.
        String urlToCall = null;

        if (restoredEvent != null) {
            // A restored operation has no live event, so the URL comes from the "url" entry saved
            // by restoredData.
            urlToCall = (String) restoredEvent.get("url");
        } else {
            // A live event's stats info is the URL itself; escaped "&amp;" is turned back into "&"
            // before the call. Empty or null info gives a null URL.
            if (currentEvent != null && currentEvent.getStatsInfo() != null && currentEvent.getStatsInfo().length() > 0) {
                urlToCall = currentEvent.getStatsInfo().replaceAll("&amp;", "&");
            }
        }

        return urlToCall;
    }

    /**
     * Allow classes to restore information about the current event that has to be posted.
     *
     * @return the information about the current event.
     */
    @Override
    public HashMap<String, Object> restoredData() {
        HashMap<String, Object> restoreInfo = new HashMap<String, Object>();

        // Base data comes first so the saved "url" entry below takes precedence.
        restoreInfo.putAll(super.restoredData());

        // We also store the url to call, so that the operation can be retried later.
        if (!TextUtils.isEmpty(getUrl())) {
            restoreInfo.put("url", getUrl());
        }

        return restoreInfo;
    }

    /**
     * Handle the response.
     * @param request the request to get the response from.
     */
    @Override
    protected void handleResponse(HTTPRequest request) {
        ConnectionHelper.getInstance(_context).parseResponse(request);
    }

    /** @return Always true for {@link URLBasedStatOperation}, since, we use an url. */
    @Override
    public boolean restoreIfNoService() {
        return true;
    }
}
