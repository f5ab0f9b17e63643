/*
 * Both creation paths yield RalvavanStatOperation. A restored map rebuilds its URL from the saved
 * rawData entry, while a new event is serialised with device info when its URL is built.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatOperationFactory;
import com.ralvavan.dp.reader.model.stats.StatSettings;

import java.util.HashMap;

/**
 * Factory that creates RalvavanStatOperation instances for both new events and restored data.
 */
public class RalvavanStatOperationFactory extends StatOperationFactory {

    @Override
    protected StatOperation createOperation(Context context, int key, StatEvent event, StatSettings settings) {
        return new RalvavanStatOperation(context, event, key, settings);
    }

    @Override
    protected StatOperation createOperation(Context context, int key, HashMap<String, Object> restoredData) {
        // Restored operations carry a map rather than an event, so buildUrl takes the rawData
        // path.
        return new RalvavanStatOperation(context, key, restoredData);
    }
}
