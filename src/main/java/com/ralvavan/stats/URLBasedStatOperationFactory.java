package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatOperationFactory;
import com.ralvavan.dp.reader.model.stats.StatSettings;

import java.util.HashMap;

/**
 * Factory generating the operation required to send stats.
 */
public class URLBasedStatOperationFactory extends StatOperationFactory {

    /**
     * Creates the operation for different types of stats.
     * @param _context the current context.
     * @param type the type of services used.
     * @param currentEvent the current event to be posted.
     * @param settings the settings of the statistics service.
     * @return the stat operation to be posted.
     */
    @Override
    protected StatOperation createOperation(Context _context, int type, StatEvent currentEvent, StatSettings settings) {
        // Builds the operation for a live event; type 7 in StatsController's registration.
        return new URLBasedStatOperation(_context, currentEvent, type, settings);
    }

    /**
     * Creates a stat operation that may be restored.
     * @param _context the current context.
     * @param type the type of services used.
     * @param parameters the parameters set in order to restore the saved operation correctly.
     * @return the stat operation to be posted.
     */
    @Override
    protected StatOperation createOperation(Context _context, int type, HashMap<String, Object> parameters) {
        // Builds the operation from parameters saved after a failed send, for the retry.
        return new URLBasedStatOperation(_context, type, parameters);
    }
}
