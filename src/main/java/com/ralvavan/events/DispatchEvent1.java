package com.ralvavan.events;

/**
 * A DispatchEvent with one argument, given to DispatchListenersManager.perform.
 */
public abstract class DispatchEvent1<T, A> {

    private final Class<T> _listenerType;

    public DispatchEvent1(Class<T> listenerType) {
        _listenerType = listenerType;
    }

    /**
     * This class does not extend DispatchEvent; the manager has a perform overload for each arity.
     */
    Class<T> getListenerType() {
        return _listenerType;
    }

    public abstract void dispatch(T listener, A param1);
}
