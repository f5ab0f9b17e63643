package com.ralvavan.utils.adapter;

/**
 * A row view of an AFGenAdapter: it shows the item given.
 */
public interface AFIGenItem<T> {

    /**
     * This is called for recycled rows too, so it has to set every shown value again.
     */
    void updateModel(T model);
}
