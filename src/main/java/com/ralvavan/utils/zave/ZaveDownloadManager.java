package com.ralvavan.utils.zave;

import android.content.Context;

import java.io.File;

/**
 * The issue archives (zaves) of the application: where each one is unpacked, as the application's
 * path builder decides.
 */
public class ZaveDownloadManager {

	/**
	 * Gives the folder where a zave is unpacked, from its id.
	 */
	public interface ZaveDestinationPathBuilder {

		String buildPathFromId(Context context, String id);
	}

	private static ZaveDownloadManager instance;

	private final Context context;
	private ZaveDestinationPathBuilder zaveDestinationPathBuilder;

	public static synchronized ZaveDownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new ZaveDownloadManager(context.getApplicationContext());
		}
		return instance;
	}

	private ZaveDownloadManager(Context context) {
		this.context = context;
	}

	public void setZaveDestinationPathBuilder(ZaveDestinationPathBuilder zaveDestinationPathBuilder) {
		this.zaveDestinationPathBuilder = zaveDestinationPathBuilder;
	}

	/** The folder of a zave: the one the path builder gives, or "zaves/id" in the application's files. */
	public String getZavePath(String zaveId) {
		return zaveDestinationPathBuilder != null ? zaveDestinationPathBuilder.buildPathFromId(context, zaveId)
				: new File(new File(context.getFilesDir(), "zaves"), zaveId).getPath();
	}
}
