/*
 * Both creation paths construct MatStatOperation. The restored-data path always ends in the
 * UnsupportedOperationException thrown by that constructor, so saved MAT entries cannot be
 * replayed.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatOperationFactory;
import com.ralvavan.dp.reader.model.stats.StatSettings;

import java.util.HashMap;

/**
 * Factory for {@link MatStatOperation}
 */
public class MatStatOperationFactory extends StatOperationFactory {

    @Override
    protected StatOperation createOperation(Context context, int key, StatEvent event, StatSettings settings) {
        // The tracker is initialised and a session measured here, at creation, not at send time.
        return new MatStatOperation(context, event, key, settings);
    }

    @Override
    protected StatOperation createOperation(Context context, int key, HashMap<String, Object> restoredData) {
        return new MatStatOperation(context, key, restoredData);
    }
}
