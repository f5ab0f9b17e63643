package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * What the elements keep between readings, per element id and key (hidden state, quiz attempts and
 * answers): kept in the application's preferences.
 */
public class ElementStorage {

	private static final String PREFERENCES = "ElementStorage";

	private static ElementStorage instance;

	private final SharedPreferences preferences;

	/**
	 * The application context is kept so the shared instance holds no activity.
	 */
	public static synchronized ElementStorage getInstance(Context context) {
		if (instance == null) {
			instance = new ElementStorage(context.getApplicationContext());
		}
		return instance;
	}

	/** Drops the shared instance; the stored values stay. */
	public static synchronized void clear() {
		// The next getInstance builds a new instance over the same preferences.
		instance = null;
	}

	private ElementStorage(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String keyOf(String id, String key) {
		// The stored key is id and key joined by '/', for example id "q1" and key "tries" give
		// "q1/tries".
		return id + "/" + key;
	}

	public boolean getBoolean(String id, String key, boolean defaultValue) {
		return preferences.getBoolean(keyOf(id, key), defaultValue);
	}

	/** The value stored for the first group that has one, or the default. */
	public boolean getBooleanForGroups(List<String> groupIds, String key, boolean defaultValue) {
		if (groupIds != null) {
			for (String groupId : groupIds) {
				// Tested with contains so that a stored false in an earlier group wins over both
				// the default and later groups.
				if (preferences.contains(keyOf(groupId, key))) {
					return preferences.getBoolean(keyOf(groupId, key), defaultValue);
				}
			}
		}
		return defaultValue;
	}

	public int getInt(String id, String key, int defaultValue) {
		return preferences.getInt(keyOf(id, key), defaultValue);
	}

	public String getString(String id, String key, String defaultValue) {
		return preferences.getString(keyOf(id, key), defaultValue);
	}

	public String getValue(String id, String key, String defaultValue) {
		return getString(id, key, defaultValue);
	}

	/** Stores a Boolean, an Integer or a String. */
	public void put(String id, String key, Object value) {
		SharedPreferences.Editor editor = preferences.edit();
		// Booleans and Integers keep their type and null removes the key. Anything else is stored
		// as its toString text and can be read back only with getString.
		if (value instanceof Boolean) {
			editor.putBoolean(keyOf(id, key), (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(keyOf(id, key), (Integer) value);
		} else if (value == null) {
			editor.remove(keyOf(id, key));
		} else {
			editor.putString(keyOf(id, key), value.toString());
		}
		// apply writes to disk in the background; reads through the same preferences see the new
		// value at once.
		editor.apply();
	}

	public void putBoolean(String id, String key, boolean value) {
		put(id, key, value);
	}

	public void putString(String id, String key, String value) {
		put(id, key, value);
	}

	public void putValue(String id, String key, String value) {
		put(id, key, value);
	}
}
