package com.ralvavan.dp.reader.common;

import android.content.Context;

/**
 * Where the reader keeps the files of the document it reads (pictures taken for its elements):
 * the document's folder.
 */
public class AppStorage {

	private static AppStorage instance;

	private final Context context;
	private String documentPath;

	public static synchronized AppStorage getInstance(Context context) {
		if (instance == null) {
			instance = new AppStorage(context.getApplicationContext());
		}
		return instance;
	}

	public static synchronized void release() {
		instance = null;
	}

	private AppStorage(Context context) {
		this.context = context;
	}

	public void setDocumentPath(String documentPath) {
		this.documentPath = documentPath;
	}

	/** The folder of the document read, or the application's files before one is opened. */
	public String getDirectory() {
		return documentPath != null ? documentPath : context.getFilesDir().getPath();
	}
}
