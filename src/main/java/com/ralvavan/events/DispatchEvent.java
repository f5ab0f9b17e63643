package com.ralvavan.events;

/**
 * An event that DispatchListenersManager hands to every listener registered under its listener
 * type (or under a subtype of it).
 */
public abstract class DispatchEvent<T> {

    private final Class<T> _listenerType;

    public DispatchEvent(Class<T> listenerType) {
        _listenerType = listenerType;
    }

    /**
     * This is package-private: only DispatchListenersManager reads it, to pick the listeners.
     */
    Class<T> getListenerType() {
        return _listenerType;
    }

    public abstract void dispatch(T listener);
}
