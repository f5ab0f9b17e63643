/*
 * Keeps one shared registry that maps each listener interface to the listeners added under it.
 * Adding and removing change the map under the instance's lock. Each perform overload takes a
 * snapshot, under the same lock, of the listeners whose key is the event's type or a subtype of
 * it. It then calls the event's dispatch on each listener without holding the lock.
 */
package com.ralvavan.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Application-wide listener registry: listeners register under an interface, and an event sent for
 * an interface reaches, in registration order and on the calling thread, every listener registered
 * under that interface or under one of its subtypes (once each).
 */
public class DispatchListenersManager {

    private static DispatchListenersManager sInstance;

    /**
     * The LinkedHashMap keeps interfaces in first-registration order, and listenersOf walks them
     * in that order.
     */
    private final Map<Class<?>, List<Object>> _listeners = new LinkedHashMap<Class<?>, List<Object>>();

    /**
     * Built lazily under the class lock. After releaseInstance, the next call builds a new, empty
     * registry.
     */
    public static synchronized DispatchListenersManager getInstance() {
        if (sInstance == null) {
            sInstance = new DispatchListenersManager();
        }
        return sInstance;
    }

    /**
     * Forgets every registered listener.
     */
    public static synchronized void releaseInstance() {
        sInstance = null;
    }

    public synchronized <T> void addListener(Class<T> listenerType, T listener) {
        List<Object> listeners = _listeners.get(listenerType);
        if (listeners == null) {
            listeners = new ArrayList<Object>();
            _listeners.put(listenerType, listeners);
        }
        // This check uses equals, so the same listener added twice under one interface is kept
        // once. Under two different interfaces it is stored in both lists.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized <T> void removeListener(Class<T> listenerType, T listener) {
        List<Object> listeners = _listeners.get(listenerType);
        if (listeners != null) {
            // Only the given key's list loses the listener. Registrations under other interfaces
            // stay, and an emptied list stays in the map.
            listeners.remove(listener);
        }
    }

    /**
     * Because dispatch runs outside the lock, listeners may call add or remove. An exception from
     * dispatch ends the loop, so later listeners are not called.
     */
    public <T> void perform(DispatchEvent<T> event) {
        for (T listener : listenersOf(event.getListenerType())) {
            event.dispatch(listener);
        }
    }

    public <T, A> void perform(DispatchEvent1<T, A> event, A param1) {
        for (T listener : listenersOf(event.getListenerType())) {
            event.dispatch(listener, param1);
        }
    }

    public <T, A, B> void perform(DispatchEvent2<T, A, B> event, A param1, B param2) {
        for (T listener : listenersOf(event.getListenerType())) {
            event.dispatch(listener, param1, param2);
        }
    }

    public <T, A, B, C, D> void perform(DispatchEvent4<T, A, B, C, D> event, A param1, B param2, C param3, D param4) {
        for (T listener : listenersOf(event.getListenerType())) {
            event.dispatch(listener, param1, param2, param3, param4);
        }
    }

    /**
     * A copy, so that a listener may add or remove listeners while it is called.
     */
    private synchronized <T> List<T> listenersOf(Class<T> listenerType) {
        Set<Object> found = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        List<T> result = new ArrayList<T>();
        for (Map.Entry<Class<?>, List<Object>> entry : _listeners.entrySet()) {
            // The key must be listenerType or a subtype. An event typed with a subinterface skips
            // listeners registered only under its supertype.
            if (listenerType.isAssignableFrom(entry.getKey())) {
                for (Object listener : entry.getValue()) {
                    if (found.add(listener)) {
                        result.add(listenerType.cast(listener));
                    }
                }
            }
        }
        return result;
    }
}
