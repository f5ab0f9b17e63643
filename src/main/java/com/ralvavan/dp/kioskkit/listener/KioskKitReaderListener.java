package com.ralvavan.dp.kioskkit.listener;

import android.app.Activity;

import java.util.Map;

/**
 * Told when the reader is asked to open an issue.
 */
public interface KioskKitReaderListener
{
    /**
     * @param activity The activity the reader opens from.
     * @param titleId The title of the issue.
     * @param issueId The issue opened.
     * @param linkUrl The location to open in the issue, or null.
     * @param readerName The reader opened.
     * @param extraParams The extras handed to the reader.
     */
    void onReaderCalled(Activity activity, String titleId, String issueId, String linkUrl, String readerName, Map<String, Object> extraParams);
}
