/*
 * Keeps two player flags in memory and in a private preferences file. The single instance reads
 * both once, when first created; the setters change only the in-memory copy, and save writes both
 * back together.
 */
package com.ralvavan.utils.players;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings, kept in the application's preferences: whether the mask is shown and
 * whether the keypad is on (both off at first).
 */
public class PlayerSettings {

    private static final String PREFS_NAME = "PlayerSettings";
    private static final String KEY_DISPLAY_MASK = "displayMask";
    private static final String KEY_KEYPAD_ACTIVATED = "keypadActivated";

    private static PlayerSettings sInstance;

    private final SharedPreferences _preferences;
    private boolean _displayMask;
    private boolean _keypadActivated;

    private PlayerSettings(Context context) {
        // The application context is kept, so the long-lived instance holds no activity.
        _preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        _displayMask = _preferences.getBoolean(KEY_DISPLAY_MASK, false);
        _keypadActivated = _preferences.getBoolean(KEY_KEYPAD_ACTIVATED, false);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static synchronized PlayerSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PlayerSettings(context);
        }
        return sInstance;
    }

    public boolean isDisplayMask() {
        return _displayMask;
    }

    /**
     * Changes are lost when the process ends unless save is called.
     */
    public void setDisplayMask(boolean displayMask) {
        _displayMask = displayMask;
    }

    public boolean isKeypadActivated() {
        return _keypadActivated;
    }

    public void setKeypadActivated(boolean keypadActivated) {
        _keypadActivated = keypadActivated;
    }

    /**
     * Stores the settings set since the last save.
     */
    public void save() {
        // Both keys go in one edit; apply updates the in-memory preferences at once and writes to
        // disk in the background.
        _preferences.edit().putBoolean(KEY_DISPLAY_MASK, _displayMask).putBoolean(KEY_KEYPAD_ACTIVATED, _keypadActivated).apply();
    }
}
