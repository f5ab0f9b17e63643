/*
 * Builds a TincanData from JSON text holding a "tincan-lrs" object; empty or null text, or a
 * missing or null value under that key, gives null.
 */
package com.ralvavan.dp.connection.education.model;

import android.text.TextUtils;

import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonParser;

import java.util.Map;

public class EducationDataFactory {

    public static EducationData createEducationData(String jsonData)
    {
        TincanData education = null;

        if(!TextUtils.isEmpty(jsonData))
        {
            Map<String, Object> map = JSONUtils.createMapFromJsonObject(JsonParser.parseString(jsonData).getAsJsonObject());
            if(map != null)
            {
                // The nested value is cast unchecked to a Map, so a value of another type throws
                // ClassCastException.
                if(map.get("tincan-lrs") != null)
                    education = new TincanData((Map<String, Object>) map.get("tincan-lrs"));
            }
        }

        return education;
    }

}
