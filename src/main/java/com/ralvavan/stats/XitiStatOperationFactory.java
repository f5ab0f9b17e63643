package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatOperationFactory;
import com.ralvavan.dp.reader.model.stats.StatSettings;

import java.util.HashMap;

/**
 * Factory of the Xiti operations (type 2): a Xiti tag is the URL of its hit, carried in the event's
 * stats info, so each operation requests it as a {@link URLBasedStatOperation} does.
 */
public class XitiStatOperationFactory extends StatOperationFactory {

    @Override
    protected StatOperation createOperation(Context context, int type, StatEvent event, StatSettings settings) {
        // Both methods build the same URL-based operation and differ only in where its data comes
        // from: an event with settings, or a parameter map.
        return new URLBasedStatOperation(context, event, type, settings);
    }

    @Override
    protected StatOperation createOperation(Context context, int type, HashMap<String, Object> parameters) {
        return new URLBasedStatOperation(context, type, parameters);
    }
}
