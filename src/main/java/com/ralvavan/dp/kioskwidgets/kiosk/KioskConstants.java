package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import java.io.File;

/**
 * Where the kiosk keeps its files: the covers and the issues, in the application's files of the
 * external storage (its internal files when there is none).
 */
public class KioskConstants {

    private static final String COVERS_FOLDER = "covers";
    private static final String ISSUES_FOLDER = "issues";

    /**
     * @return The file of that name in the covers folder; the folder itself, with its separator,
     *         for an empty name.
     */
    public static String buildCoverFilePath(Context context, String fileName) {
        // The name is appended as given, with no check, so an empty name leaves the trailing
        // separator.
        return new File(getRoot(context), COVERS_FOLDER).getPath() + File.separator + fileName;
    }

    /**
     * @return The folder of the issue (zave) of that id.
     */
    public static String buildIssueFilePath(Context context, String id) {
        return new File(getRoot(context), ISSUES_FOLDER).getPath() + File.separator + id;
    }

    private static File getRoot(Context context) {
        // getExternalFilesDir gives null when external storage is unavailable, so the internal
        // files folder is used in its place.
        File root = context.getExternalFilesDir(null);
        return root != null ? root : context.getFilesDir();
    }
}
