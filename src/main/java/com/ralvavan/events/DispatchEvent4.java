/*
 * Holds the listener type given at construction; a subclass's dispatch hands four typed arguments,
 * in order, to one listener per call.
 */
package com.ralvavan.events;

/**
 * A DispatchEvent with four arguments, given to DispatchListenersManager.perform.
 */
public abstract class DispatchEvent4<T, A, B, C, D> {

    private final Class<T> _listenerType;

    public DispatchEvent4(Class<T> listenerType) {
        _listenerType = listenerType;
    }

    Class<T> getListenerType() {
        return _listenerType;
    }

    public abstract void dispatch(T listener, A param1, B param2, C param3, D param4);
}
