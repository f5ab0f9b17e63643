/*
 * Sends stat events as a web request. buildUrl serialises the current event, or reuses a saved
 * payload, to JSON, Base64-encodes it, and passes it to ConnectionHelper as the data parameter of
 * the stats request. The JSON is kept in rawData so that restoredData can persist it and a
 * restored operation can build the same URL again. restoreIfNoService answers true for this type.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.utils.DeviceInfo;
import com.ralvavan.utils.web.HTTPRequest;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class RalvavanStatOperation  extends WebStatOperation{

    /*****************
    /* ATTRIBUTS
    ******************/
    private String rawData;

    /*****************
    /* INIT
    ******************/
    public RalvavanStatOperation(Context context, int key, HashMap<String, Object> hashMap){
        super(context,key,hashMap);
    }

    public RalvavanStatOperation(Context context, StatEvent event, int key, StatSettings settings) {
        super(context, event, key, settings);
    }

    /*****************
    /* ACTION
    ******************/
    @Override
    protected String buildUrl() {
        // A restored map takes precedence over the current event. An event with an empty issue id
        // leaves rawData unset, so the URL comes back empty.
        if (this.restoredEvent != null)
            this.rawData = (String) this.restoredEvent.get("rawData");
        // Else build the body
        else if (this.currentEvent != null && TextUtils.isEmpty(this.currentEvent.getIssueId()) == false) {
            HashMap<String, Object> hmAll = this.currentEvent.toDictionnary();
            // Device info is merged over the event fields, so a device key with the same name
            // replaces the event's value.
            hmAll.putAll(DeviceInfo.getInstance(this._context).toDictionary());
            // Convert data to json
            Gson gson = new Gson();
            this.rawData = gson.toJson(hmAll);
        }

        // Return formed string
        if (TextUtils.isEmpty(this.rawData) == false) {
            String urlString;

            try {
                byte[] bytesOfMessage = this.rawData.getBytes("UTF-8");
                // NO_WRAP keeps the Base64 text on one line, with no newline characters in the
                // parameter. For example, rawData "{}" encodes to "e30=".
                String encodedString = Base64.encodeToString(bytesOfMessage, Base64.NO_WRAP);

                HashMap<String, Object> hmTemp = new HashMap<String, Object>();
                hmTemp.put("data", encodedString);
                urlString = ConnectionHelper.getInstance(this._context).buildURLRequest(ConnectionHelper.AFDPConnectionRequest.AFDPConnectionRequestStats, hmTemp);

                return urlString;

            } catch (UnsupportedEncodingException e) {
                // If encoding fails, execution falls through to the empty-string return below.
                e.printStackTrace();
            }
        }

        // No data to return
        return "";
    }

    /**
     * Adds nothing to the request.
     */
    @Override
    protected void prepareRequest(HTTPRequest request) {

    }

    /*****************
    /* OVERRIDEN
    ******************/
    @Override
    public HashMap<String, Object> restoredData()
    {
        HashMap<String, Object> hm = super.restoredData();
        // Copies the base map into a new map, so adding rawData leaves the map returned by super
        // unchanged.
        HashMap<String, Object> hmToRet = new HashMap<String, Object>();
        hmToRet.putAll(hm);

        // rawData is saved only when non-empty. A restored operation without it builds an empty
        // URL.
        if (TextUtils.isEmpty(this.rawData) == false)
            hmToRet.put("rawData", this.rawData);

        return hmToRet;
    }

    @Override
    public boolean restoreIfNoService() {
        return true;
    }
}
