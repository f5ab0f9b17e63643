package com.ralvavan.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects that cannot travel in an intent (live managers and views) to the next activity of
 * a class: the starter puts them, the activity takes them.
 */
public class ActivityExtraReference {

    private static ActivityExtraReference sInstance;

    /**
     * Each activity class keeps one entry. A second put replaces the first, and getExtras does not
     * remove the entry, so the objects stay referenced until replaced.
     */
    private final Map<Class<?>, Object[]> _extras = new HashMap<Class<?>, Object[]>();

    public static synchronized ActivityExtraReference getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityExtraReference();
        }
        return sInstance;
    }

    public synchronized void putExtras(Class<?> activityClass, Object... extras) {
        _extras.put(activityClass, extras);
    }

    /**
     * @return the extras put for that activity class, or null
     */
    public synchronized Object[] getExtras(Class<?> activityClass) {
        return _extras.get(activityClass);
    }
}
