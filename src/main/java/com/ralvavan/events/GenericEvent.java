package com.ralvavan.events;

/**
 * Listener of an event that carries one value.
 */
public interface GenericEvent<T> {

    /**
     * @param sender the object that raised the event
     * @param args   the value carried by the event
     */
    void performed(Object sender, EventArgs<T> args);
}
