/*
 * Builds ATXitiStatOperation for both creation paths: new events with their settings, and restored
 * data maps. Restored entries therefore keep this tracker type, though the operation itself
 * reports false from restoreIfNoService.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatOperationFactory;
import com.ralvavan.dp.reader.model.stats.StatSettings;

import java.util.HashMap;

public class ATXitiStatOperationFactory extends StatOperationFactory {

    @Override
    protected StatOperation createOperation(Context context, int key, StatEvent event, StatSettings settings) {
        return new ATXitiStatOperation(context, event, key, settings);
    }

    @Override
    protected StatOperation createOperation(Context context, int key, HashMap<String, Object> restoredData) {
        return new ATXitiStatOperation(context, key, restoredData);
    }
}
