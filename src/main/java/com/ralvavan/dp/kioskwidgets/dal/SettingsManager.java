package com.ralvavan.dp.kioskwidgets.dal;

import android.content.Context;

/**
 * The kiosk's own settings, kept in its preferences.
 */
public class SettingsManager {

    private static final String PREFERENCES_NAME = "KioskSettings";
    private static final String ISSUE_HASH_KEY = "IssueHash_";

    /**
     * Keeps the hash of the source of an issue that a push downloads.
     */
    public static void addIssueHash(Context context, String issueId, String sourceId, String hash) {
        // The key joins the prefix, the issue id and the source id: issue 12 with source 3 gives
        // IssueHash_12_3. apply writes in the background.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(ISSUE_HASH_KEY + issueId + "_" + sourceId, hash).apply();
    }
}
