package com.ralvavan.events;

/**
 * Listener of an event that carries no value.
 */
public interface SimpleEvent {

    /**
     * @param sender the object that raised the event
     */
    void performed(Object sender);
}
