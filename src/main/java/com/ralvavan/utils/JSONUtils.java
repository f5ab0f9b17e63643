package com.ralvavan.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON text to plain Java values: an object gives a HashMap, an array an ArrayList, a string a
 * String, a boolean a Boolean, a number an Integer when it is whole and fits, else a Long when it
 * is whole, else a Double; null gives null.
 */
public class JSONUtils {

    /**
     * @return the map of a JSON object text
     */
    public static HashMap<String, Object> dictionaryWithJSONString(String json) {
        // Throws when the text is not valid JSON or when its top value is not an object.
        return createMapFromJsonObject(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * @return the strings of a JSON array text (other values as their JSON text)
     */
    public static List<String> createListFromJsonArray(String json) {
        List<String> list = new ArrayList<String>();
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            // Strings lose their quotes, while nested values keep their JSON text. For example,
            // ["a",{"b":1},2] gives a, {"b":1} and 2.
            list.add(element.isJsonPrimitive() ? element.getAsString() : element.toString());
        }
        return list;
    }

    public static HashMap<String, Object> createMapFromJsonObject(JsonObject jsonObject) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            map.put(entry.getKey(), getValueFromJsonElement(entry.getValue()));
        }
        return map;
    }

    public static Object getValueFromJsonElement(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return createMapFromJsonObject(element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            List<Object> list = new ArrayList<Object>(array.size());
            for (JsonElement item : array) {
                list.add(getValueFromJsonElement(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            double value = primitive.getAsDouble();
            // Only whole values go on: 3.0 becomes a whole number and 3.5 stays a Double. Infinity
            // equals its own rint, so it is excluded here.
            if (value == Math.rint(value) && !Double.isInfinite(value)) {
                // Reading through BigDecimal keeps every digit of whole numbers above 2^53, which
                // the double would round.
                long longValue = primitive.getAsBigDecimal().longValue();
                // For example, 7 gives the Integer 7 and 3000000000 gives a Long.
                if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                    return (int) longValue;
                }
                return longValue;
            }
            return value;
        }
        // What is left here is a string primitive.
        return primitive.getAsString();
    }
}
