/*
 * Supplies Google Analytics operations for new events, each built with its own settings and lazily
 * creating its own tracker on first send. Saved entries come back as the web-based operation,
 * which rebuilds its request from the stored payload instead of tracker settings.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatOperationFactory;
import com.ralvavan.dp.reader.model.stats.StatSettings;

import java.util.HashMap;

public class GoogleAnalyticsStatOperationFactory extends StatOperationFactory {

    @Override
    protected StatOperation createOperation(Context context, int key, StatEvent event, StatSettings settings) {
        // The settings must be GoogleStatSettings, because the operation casts them when it
        // creates its tracker.
        return new GoogleAnalyticsStatOperation(context, event, key, settings);
    }

    @Override
    protected StatOperation createOperation(Context context, int key, HashMap<String, Object> restoredData) {
        // Restored data is turned into an RalvavanStatOperation, not a Google Analytics one.
        return new RalvavanStatOperation(context, key, restoredData);
    }
}
