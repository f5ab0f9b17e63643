package com.ralvavan.dp.reader.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;

/**
 * The note and bookmark buttons over the pages: the reader switches them on or off (kept in the
 * preferences); they are shown when switched on and the document offers bookmarks or notes.
 */
public class QuickActionManager {

	private static final String PREFERENCES = "QuickActionManager";
	private static final String ACTIVATED = "activated";

	private static QuickActionManager instance;

	private final SharedPreferences preferences;
	private final AVEDocument document;

	/** Made for the reader being shown. */
	public static synchronized void init(ReaderView readerView, AVEDocument document) {
		instance = new QuickActionManager(readerView.getContext().getApplicationContext(), document);
	}

	public static synchronized void release() {
		instance = null;
	}

	public static synchronized QuickActionManager getInstance() {
		return instance;
	}

	private QuickActionManager(Context context, AVEDocument document) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		this.document = document;
	}

	public boolean isActivated() {
		return preferences.getBoolean(ACTIVATED, true);
	}

	public void setActivated(boolean activated) {
		preferences.edit().putBoolean(ACTIVATED, activated).apply();
	}

	/** Switched on, and the menu of the document has the bookmark (11) or annotations (13) item. */
	public boolean isEnabled() {
		return isActivated() && document.getMenuBar() != null && (document.getMenuBar().containsItem(11) || document.getMenuBar().containsItem(13));
	}
}
