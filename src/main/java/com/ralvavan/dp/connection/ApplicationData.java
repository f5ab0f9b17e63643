package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.annotation.model.AnnotationDataFactory;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.education.model.EducationDataFactory;

/**
 * The settings the publishing server gives the application (its metadata JSON), with the
 * education and annotation services they name. Kept in the shared preferences.
 */
public class ApplicationData {

	private static final String SHARED_PREFERENCES_NAME = "DPConnectionApplicationData";
	private static final String METADATA_KEY = "metadata";

	private SharedPreferences _preferences;
	private EducationData _educationData;
	private AnnotationData _annotationData;

	/**
	 * Reads the settings saved in the preferences of the context.
	 */
	public ApplicationData(Context context) {
		// The preferences are private to the application.
		_preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Null when nothing has been saved yet. The factories then get null too.
		parse(_preferences.getString(METADATA_KEY, null));
	}

	/**
	 * Takes and saves new settings.
	 *
	 * @param metaData The settings JSON, null for none.
	 */
	public void setMetaData(String metaData) {
		// Saved with a synchronous commit before parsing, so a restart reads back the same
		// settings. Null removes the key.
		_preferences.edit().putString(METADATA_KEY, metaData).commit();
		parse(metaData);
	}

	/**
	 * Both are rebuilt on every call, so nothing is kept from earlier settings.
	 */
	private void parse(String metaData) {
		_educationData = EducationDataFactory.createEducationData(metaData);
		_annotationData = AnnotationDataFactory.createAnnotationData(metaData);
	}

	/**
	 * @return The education service settings, null if the settings name none.
	 */
	public EducationData getEducationData() {
		return _educationData;
	}

	/**
	 * @return The annotation service settings, null if the settings name none.
	 */
	public AnnotationData getAnnotationData() {
		return _annotationData;
	}
}
