package com.ralvavan.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectionsUtils {

    public interface Predicate<T> {
        boolean apply(T t);
    }

    /**
     * Returns the first element in iteration order that matches, or null when none matches. A null
     * return can't be told apart from a matching null element.
     */
    public static <T> T find(Collection<T> collection, Predicate<T> predicate) {

        for (T elem: collection) {

            if (predicate.apply(elem)) {
                return elem;
            }
        }

        return null;
    }

    /**
     *
     * @param list The collection to filter
     * @param predicate The function used for filter
     * @param <T>
     *
     * @return The colelction of all values for which predicate.apply() is true
     */
    public static <T> Collection<T> filter(Collection<T> list, Predicate<T> predicate) {

        // The result keeps the input's order and duplicates, and the input is left unchanged.
        Collection<T> resultList = new ArrayList<T>();

        for (T elem: list) {

            if (predicate.apply(elem)) {
                resultList.add(elem);
            }
        }

        return resultList;
    }

    /**
     * Keeps every element of list1 that list2 contains, in list1's order and with list1's
     * duplicates. Each check costs a contains call on list2, which is linear for lists.
     */
    public static <T> Collection<T> intersection(Collection<T> list1, Collection<T> list2) {

        Collection<T> resultList = new ArrayList<>();

        for (T elem: list1) {

           if (list2.contains(elem)) {
               resultList.add(elem);
           }
        }

        return resultList;
    }

    /**
     * Keeps every element of list1 that list2 does not contain, in list1's order.
     */
    public static <T> Collection<T> exclude(Collection<T> list1, Collection<T> list2) {

        Collection<T> resultList = new ArrayList<T>();

        for (T elem: list1) {

            if (!list2.contains(elem)) {
                resultList.add(elem);
            }
        }

        return resultList;
    }
    
    
    /**
     * Create Strongly typed list from collection 
     */
    public static <T> List<T> collectionToList(Collection<T> data)
    {
    	List<T> resultList = new ArrayList<T>();
    	
    	// A null input gives an empty list instead of null.
    	if (data != null)
    	{
    		for (T dataItem : data) {
    			resultList.add(dataItem);
    		}
    	}

        return resultList;
    }

    /**
     * LinkedHashMap keeps the source's iteration order. When two keys share a value, the later
     * entry wins.
     */
    public static <V,K> Map<V,K> reverseMap(Map<K,V> source) {
        Map<V,K> reversedMap = new LinkedHashMap<V,K>();

        for (Map.Entry<K,V> entry: source.entrySet()) {
            reversedMap.put(entry.getValue(), entry.getKey());
        }

        return reversedMap;
    }

    /**
     * Utility method to get a boolean value from a field of a Map. The method tries to localize the field by its
     * name (key) into the given Map. The value is cast into a boolean if it is possible.
     * This method will never throw ClassCastException or any Exception. It always return a boolean.
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return Always a boolean.
     */
    public static boolean optBooleanFromMap(@Nullable Map<String, Object> jsonObject,@NonNull String key, boolean defaultValue) {
        boolean returnValue = defaultValue;

        if(jsonObject != null) {
            if(jsonObject.containsKey(key)) {
                if(jsonObject.get(key) != null) {
                    // The value's toString is parsed, so Boolean true and the string "TRUE" give
                    // true. Any other non-null value gives false, not defaultValue.
                    returnValue = Boolean.parseBoolean(jsonObject.get(key).toString());
                }
            }
        }

        return returnValue;
    }

    /**
     * see optBooleanFromMap.
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public static int optIntFromMap(@Nullable Map<String, Object> jsonObject,@NonNull String key, int defaultValue) {
        int returnValue = defaultValue;

        if(jsonObject != null) {
            if(jsonObject.containsKey(key)) {
                if(jsonObject.get(key) != null) {
                    try {
                        // Accepts an Integer or an integer string. A Double such as 3.0 prints as
                        // "3.0", which fails to parse and gives defaultValue.
                        returnValue = Integer.valueOf(jsonObject.get(key).toString());
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * See optBooleanFromMap.
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public static float optFloatFromMap(@Nullable Map<String, Object> jsonObject,@NonNull String key, float defaultValue) {
        float returnValue = defaultValue;

        if(jsonObject != null) {
            if(jsonObject.containsKey(key)) {
                if(jsonObject.get(key) != null) {
                    try {
                        returnValue = Float.valueOf(jsonObject.get(key).toString());
                    } catch (NumberFormatException nfe) {
                        // This branch only runs after parsing fails. A Float's own toString
                        // already parses, so this fallback rarely changes the result.
                        if (jsonObject.get(key) instanceof Float) {
                            returnValue = (float) jsonObject.get(key);
                        }
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * See optBooleanFromMap.
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public static String optStringFromMap(@Nullable Map<String, Object> jsonObject,@NonNull String key, @Nullable String defaultValue) {
        String returnValue = defaultValue;

        if(jsonObject != null) {
            if(jsonObject.containsKey(key)) {
                if(jsonObject.get(key) != null) {
                    // Any non-null value is turned into its toString form, not only String values.
                    returnValue = jsonObject.get(key).toString();
                }
            }
        }

        return returnValue;
    }

    /**
     * See optBooleanFromMap.
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public static long optLongFromMap(@Nullable Map<String, Object> jsonObject,@NonNull String key, long defaultValue) {
        long returnValue = defaultValue;

        if(jsonObject != null) {
            if(jsonObject.containsKey(key)) {
                if(jsonObject.get(key) != null) {
                    try {
                        returnValue = Long.valueOf(jsonObject.get(key).toString());
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * See optBooleanFromMap.
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> optHashMapFromMap(@Nullable Map<String, Object> jsonObject, @NonNull String key, @Nullable HashMap<String, Object> defaultValue) {
        HashMap<String, Object> returnValue = defaultValue;

        if(jsonObject != null) {
            if(jsonObject.containsKey(key)) {
                // Only a HashMap instance is returned; other Map types give defaultValue. The cast
                // is unchecked, so wrongly typed entries fail later, when they are read.
                if(jsonObject.get(key) != null && jsonObject.get(key) instanceof HashMap) {
                    try {
                        returnValue = (HashMap)jsonObject.get(key);
                    } catch (ClassCastException cce) {
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * See optBooleanFromMap.
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T extends Map<String, Object>> List<T> optHashMapListFromMap(@Nullable Map<String, Object> jsonObject, @NonNull String key, @Nullable List<T> defaultValue) {
        List<T> returnValue = defaultValue;

        if(jsonObject != null) {
            if(jsonObject.containsKey(key)) {
                if(jsonObject.get(key) != null && jsonObject.get(key) instanceof List) {
                    try {
                        // Generic casts are erased at runtime, so this catch never sees element
                        // type errors; a list of non-maps fails only when its elements are used.
                        returnValue = (List<T>) jsonObject.get(key);
                    } catch (ClassCastException cce) {
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * See optBooleanFromMap.
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public static List<Object> optListFromMap(@Nullable Map<String, Object> jsonObject,@NonNull String key, @Nullable List<Object> defaultValue) {
        List<Object> returnValue = defaultValue;

        if(jsonObject != null) {
            if(jsonObject.containsKey(key)) {
                if(jsonObject.get(key) != null && jsonObject.get(key) instanceof List) {
                    returnValue = (List<Object>) jsonObject.get(key);
                }
            }
        }

        return returnValue;
    }

    /**
     * See optBooleanFromMap.
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public static List<String> optStringListFromMap(@Nullable Map<String, Object> jsonObject,@NonNull String key, @Nullable List<String> defaultValue) {
        List<String> returnValue = defaultValue;

        if(jsonObject != null) {
            if(jsonObject.containsKey(key)) {
                if(jsonObject.get(key) != null && jsonObject.get(key) instanceof List) {
                    try {
                        // Element types are not checked here; a non-String element throws
                        // ClassCastException at the caller when it is read.
                        returnValue = (List<String>)jsonObject.get(key);
                    } catch (ClassCastException cce) {
                    }
                }
            }
        }

        return returnValue;
    }

}
