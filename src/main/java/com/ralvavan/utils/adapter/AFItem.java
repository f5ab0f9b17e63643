package com.ralvavan.utils.adapter;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Base of the row views of an AFGenAdapter that take any item.
 */
public abstract class AFItem extends LinearLayout implements AFIGenItem<Object> {

    /**
     * Reflection finds only a class's own public constructors, so each subclass needs its own
     * public (Context) constructor.
     */
    public AFItem(Context context) {
        super(context);
    }

    @Override
    public abstract void updateModel(Object model);
}
