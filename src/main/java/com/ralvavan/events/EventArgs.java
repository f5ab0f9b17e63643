package com.ralvavan.events;

/**
 * The value that a GenericEvent carries to its listeners.
 */
public class EventArgs<T> {

    /**
     * Set once by the constructor; it may be null.
     */
    private final T _value1;

    public EventArgs(T value1) {
        _value1 = value1;
    }

    public T getValue1() {
        return _value1;
    }
}
