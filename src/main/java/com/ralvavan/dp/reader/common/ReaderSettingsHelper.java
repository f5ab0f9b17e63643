package com.ralvavan.dp.reader.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

/**
 * The reader's settings that the reader chooses (page display, maximum zoom): kept in the
 * preferences, given to each document opened, and handed to the pages shown when they change.
 */
public class ReaderSettingsHelper {

	/**
	 * A page shown, laid out again when the settings change.
	 */
	public interface OnSettingsUpdatedListener {

		void onSettingsUpdated(ReaderSettings settings);
	}

	private static final String PREFERENCES = "ReaderSettings";

	private static ReaderSettingsHelper instance;

	private final SharedPreferences preferences;

	public static synchronized ReaderSettingsHelper getInstance(Context context) {
		if (instance == null) {
			instance = new ReaderSettingsHelper(context.getApplicationContext());
		}
		return instance;
	}

	private ReaderSettingsHelper(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** Gives the document the settings chosen before. */
	public void applySettings(ReaderSettings settings) {
		if (preferences.contains(ReaderSettings.PROPERTY_PAGE_DISPLAY)) {
			settings.setPageDisplay(Constants.PageDisplay.valueOf(preferences.getString(ReaderSettings.PROPERTY_PAGE_DISPLAY, null)));
		}
		if (preferences.contains(ReaderSettings.PROPERTY_ZOOM_MAX)) {
			settings.setZoomMax(preferences.getFloat(ReaderSettings.PROPERTY_ZOOM_MAX, settings.getZoomMax()));
		}
	}

	/** Keeps the settings of the document, and lays the pages shown out again. */
	public void updateSettings(final ReaderSettings settings) {
		preferences.edit()
				.putString(ReaderSettings.PROPERTY_PAGE_DISPLAY, settings.getPageDisplay().name())
				.putFloat(ReaderSettings.PROPERTY_ZOOM_MAX, settings.getZoomMax())
				.apply();
		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnSettingsUpdatedListener>(OnSettingsUpdatedListener.class) {
			@Override
			public void dispatch(OnSettingsUpdatedListener listener) {
				listener.onSettingsUpdated(settings);
			}
		});
	}
}
