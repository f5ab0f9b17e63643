package com.ralvavan.dp.reader.model.stats;

import android.content.Context;

import com.ralvavan.tasks.Task;

import java.util.HashMap;

/**
 * The sending of one event to one stats service, as a task: process() gets no parameter (null) and
 * gives true once the event is sent. An operation is built either for an event, or from the data
 * that restoredData() gave when an earlier send failed.
 */
@SuppressWarnings("rawtypes")
public abstract class StatOperation extends Task {

	/** Key of the stats type in the restored data, so that the factory finds the service again. */
	static final String TYPE_KEY = "statType";

	protected Context _context;
	protected StatEvent currentEvent;
	protected StatSettings currentSettings;
	protected HashMap<String, Object> restoredEvent;
	/**
	 * Kept so that restoredData() can name the factory again.
	 */
	private final int _type;

	/**
	 * restoredEvent stays null for an operation built from an event.
	 */
	public StatOperation(Context context, StatEvent event, int type, StatSettings settings) {
		_context = context;
		currentEvent = event;
		_type = type;
		currentSettings = settings;
	}

	/**
	 * Built from restored data: currentEvent and currentSettings stay null, so a subclass reads
	 * restoredEvent instead.
	 */
	public StatOperation(Context context, int type, HashMap<String, Object> restoredEvent) {
		_context = context;
		_type = type;
		this.restoredEvent = restoredEvent;
	}

	/**
	 * @return What the operation is built again from, to be sent later: the restored data it was
	 * built from, if so, and the stats type.
	 */
	public HashMap<String, Object> restoredData() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		if (restoredEvent != null) {
			// A new map on each call; changing it does not change restoredEvent.
			data.putAll(restoredEvent);
		}
		// Put last, so it replaces any "statType" already in the restored data.
		data.put(TYPE_KEY, _type);
		return data;
	}

	/**
	 * @return Whether a failed send is kept to be sent again later.
	 */
	public boolean restoreIfNoService() {
		// False here, so a failed send is dropped unless a subclass overrides this.
		return false;
	}

	/**
	 * Ends what the service keeps open for its operations.
	 */
	public void release() {
	}
}
