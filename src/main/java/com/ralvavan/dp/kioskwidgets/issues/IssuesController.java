package com.ralvavan.dp.kioskwidgets.issues;

import android.util.Log;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.HashMap;

/**
 * The issues whose archives are named by the version of their source too (the zave ids that
 * PushReceiver uses without USE_LEGACY_ZAVE_ID), so that each version is downloaded under its own
 * id; told of the downloads a push starts.
 */
public class IssuesController implements ZaveDownloadManager.ZaveDownloadListener {

    private static final String LOG_TAG = "IssuesController";

    /**
     * @return The id the archive of that version of the issue's source is downloaded under.
     */
    public static String getZaveId(IssueKiosk issueKiosk, String sourceId) {
        SourceKiosk source = issueKiosk.getSourceKiosk(sourceId);
        // The IssueController id, then "_" and a version: the source's when the issue has a source
        // of that id, else the issue's own. A version of 3 gives "<id>_3", so each new version
        // gets its own archive id.
        return IssueController.getZaveId(issueKiosk, sourceId) + "_" + (source != null ? source.getVersion() : issueKiosk.getVersion());
    }

    @Override
    public void onZaveDownloadProgress(String zaveId, int progress) {
    }

    @Override
    public void onZaveDownloaded(String zaveId, HashMap<String, Object> params) {
        Log.i(LOG_TAG, zaveId + " downloaded");
    }

    @Override
    public void onZaveDownloadFailed(String zaveId, boolean cancelled, HashMap<String, Object> params) {
        Log.w(LOG_TAG, zaveId + (cancelled ? " cancelled" : " not downloaded"));
    }
}
