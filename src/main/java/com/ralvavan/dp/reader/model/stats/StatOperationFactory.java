package com.ralvavan.dp.reader.model.stats;

import android.content.Context;
import android.util.SparseArray;

import java.util.HashMap;

/**
 * Builds the operations of one stats service; the factories are registered under the stats types.
 */
public abstract class StatOperationFactory {

	/**
	 * Keyed by StatSettings.getType(); registering a type again replaces its earlier factory.
	 */
	private static final SparseArray<StatOperationFactory> sFactories = new SparseArray<StatOperationFactory>();

	public static void register(int type, StatOperationFactory factory) {
		sFactories.put(type, factory);
	}

	/**
	 * @return The operation that sends the event to the service of that type.
	 */
	public static StatOperation create(Context context, int type, StatEvent event, StatSettings settings) {
		// get gives null for a type never registered, so the call throws NullPointerException;
		// each type must be registered before its first event.
		return sFactories.get(type).createOperation(context, type, event, settings);
	}

	/**
	 * @param restoredData what an operation's restoredData() gave
	 * @return The operation that sends it again.
	 */
	public static StatOperation create(Context context, HashMap<String, Object> restoredData) {
		// Unboxing throws when the data has no "statType"; restoredData() always puts one.
		int type = (Integer) restoredData.get(StatOperation.TYPE_KEY);
		return sFactories.get(type).createOperation(context, type, restoredData);
	}

	protected abstract StatOperation createOperation(Context context, int type, StatEvent event, StatSettings settings);

	protected abstract StatOperation createOperation(Context context, int type, HashMap<String, Object> restoredData);
}
