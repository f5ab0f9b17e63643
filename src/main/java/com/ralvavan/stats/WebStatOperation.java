package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.utils.web.AsyncHTTPRequest;
import com.ralvavan.utils.web.HTTPRequest;

import java.util.HashMap;

/**
 * Sends the event with a GET on the URL that getUrl() gives; the result is whether the request
 * succeeded. An event with no URL has nothing to send, and counts as sent.
 */
public abstract class WebStatOperation extends StatOperation {

    public WebStatOperation(Context context, int type, HashMap<String, Object> parameters) {
        super(context, type, parameters);
    }

    public WebStatOperation(Context context, StatEvent event, int type, StatSettings settings) {
        super(context, event, type, settings);
    }

    @Override
    protected Object process(Object data) throws Exception {
        String url = getUrl();
        // With a null or empty URL nothing is sent, and the operation reports success.
        if (TextUtils.isEmpty(url)) {
            return true;
        }

        HTTPRequest request = new HTTPRequest(url, AsyncHTTPRequest.HTTPRequestMethodType.GET, null);
        // prepareRequest runs just before connect, and handleResponse right after it, for every
        // request sent.
        prepareRequest(request);
        request.connect();
        handleResponse(request);
        return request.isSuccess();
    }

    /** @return The URL to request, by default the one buildUrl() builds. */
    protected String getUrl() {
        // Override getUrl to supply a ready URL, or buildUrl to compose one. With neither
        // overridden, nothing is sent.
        return buildUrl();
    }

    /** @return The URL that carries the event. */
    protected String buildUrl() {
        return null;
    }

    /**
     * Sets up the request before it is sent.
     * @param request the request.
     */
    protected void prepareRequest(HTTPRequest request) {
    }

    /**
     * Reads the response of a request that was sent.
     * @param request the request.
     */
    protected void handleResponse(HTTPRequest request) {
    }
}
