package com.ralvavan.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Listeners kept by type, like Swing's list of the same name.
 */
public class EventListenerList {

    /**
     * The two lists are parallel, one index for one registration, so they must always change
     * together.
     */
    private final List<Class<?>> _types = new ArrayList<Class<?>>();
    private final List<Object> _listeners = new ArrayList<Object>();

    public synchronized <T> void add(Class<T> type, T listener) {
        // Null listeners are ignored. A listener added twice is kept twice and so is returned
        // twice.
        if (listener != null) {
            _types.add(type);
            _listeners.add(listener);
        }
    }

    /**
     * Removes the last registration of that listener under that type.
     */
    public synchronized <T> void remove(Class<T> type, T listener) {
        for (int i = _listeners.size() - 1; i >= 0; i--) {
            // Both the type and the listener are compared by identity. A listener registered under
            // a subtype does not match.
            if (_types.get(i) == type && _listeners.get(i) == listener) {
                _types.remove(i);
                _listeners.remove(i);
                return;
            }
        }
    }

    /**
     * @return the listeners registered under that type, in registration order, as an array of it
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T[] getListeners(Class<T> type) {
        List<Object> found = new ArrayList<Object>();
        for (int i = 0; i < _listeners.size(); i++) {
            if (_types.get(i) == type) {
                found.add(_listeners.get(i));
            }
        }
        // A new array is returned, so listeners may add or remove registrations while it is
        // walked.
        return found.toArray((T[]) Array.newInstance(type, found.size()));
    }
}
