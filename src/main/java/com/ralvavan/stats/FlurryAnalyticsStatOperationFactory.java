/*
 * Supplies Flurry operations for new events, passing each event and its settings to the
 * FlurryAnalyticsStatOperation constructor. Saved entries do not come back as Flurry operations;
 * they go to the web-based operation, which answers true to restoreIfNoService.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatOperationFactory;
import com.ralvavan.dp.reader.model.stats.StatSettings;

import java.util.HashMap;

public class FlurryAnalyticsStatOperationFactory extends StatOperationFactory {

    @Override
    protected StatOperation createOperation(Context context, int key, StatEvent event, StatSettings settings) {
        // The settings go through unchanged; the operation casts them to FlurryStatSettings when
        // it configures its session.
        return new FlurryAnalyticsStatOperation(context, event, key, settings);
    }

    @Override
    protected StatOperation createOperation(Context context, int key, HashMap<String, Object> restoredData) {
        // Restored data is turned into an RalvavanStatOperation, not a Flurry one.
        return new RalvavanStatOperation(context, key, restoredData);
    }
}
