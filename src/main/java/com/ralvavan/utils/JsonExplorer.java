package com.ralvavan.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values of a JSON object text, with defaults for missing keys and unreadable text.
 */
public class JsonExplorer {

    private JSONObject _json;

    public JsonExplorer(String json) {
        try {
            // Null or unreadable text leaves an empty object, so every read falls back to its
            // default.
            _json = json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            _json = new JSONObject();
        }
    }

    public String optString(String key, String defaultValue) {
        // A JSON null gives the default too, not text made from the null.
        return _json.has(key) && !_json.isNull(key) ? _json.optString(key, defaultValue) : defaultValue;
    }

    /**
     * Also reads "true"/"false" texts and numbers (non-zero is true).
     */
    public boolean optBoolean(String key, boolean defaultValue) {
        Object value = _json.opt(key);
        if (value instanceof Number) {
            // The number is truncated first, so 2 gives true while 0 and 0.5 give false.
            return ((Number) value).intValue() != 0;
        }
        return _json.optBoolean(key, defaultValue);
    }
}
