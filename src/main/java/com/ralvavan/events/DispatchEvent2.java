/*
 * Holds the listener type given at construction; a subclass's dispatch delivers two typed
 * arguments to the listener it is given.
 */
package com.ralvavan.events;

/**
 * A DispatchEvent with two arguments, given to DispatchListenersManager.perform.
 */
public abstract class DispatchEvent2<T, A, B> {

    private final Class<T> _listenerType;

    public DispatchEvent2(Class<T> listenerType) {
        _listenerType = listenerType;
    }

    Class<T> getListenerType() {
        return _listenerType;
    }

    public abstract void dispatch(T listener, A param1, B param2);
}
