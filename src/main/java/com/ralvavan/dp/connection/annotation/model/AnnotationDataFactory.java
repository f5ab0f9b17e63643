/*
 * Builds an AmazonData from JSON text holding an "amazon-dynamo" object, returning null for empty
 * or null text, or when that key is absent or maps to null.
 */
package com.ralvavan.dp.connection.annotation.model;

import android.text.TextUtils;

import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonParser;

import java.util.HashMap;

/**
 * Factory to create AnnotationData.
 */
public class AnnotationDataFactory
{
	
	public static AnnotationData createAnnotationData(String jsonData)
	{		
		AmazonData annotation = null;

        if(!TextUtils.isEmpty(jsonData))
        {
            HashMap<String, Object> map = JSONUtils.createMapFromJsonObject(JsonParser.parseString(jsonData).getAsJsonObject());
            if(map != null)
            {
                // The nested value is cast to HashMap, so a value of any other type throws
                // ClassCastException.
                if (map.get("amazon-dynamo") != null)
                    annotation = new AmazonData((HashMap<String, Object>) map.get("amazon-dynamo"));
            }
        }

		return annotation;
	}
	

}
