package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;

/**
 * Answer of an issue and source request, once they are stored.
 */
public interface KioskKitIssueAndSourceListener
{
    /**
     * @param issue The stored issue, null on error.
     * @param source The source the server gives for it, null on error.
     * @param error Never null; its type is NoError on success.
     */
    void onIssueAndSourceRetrieved(Issue issue, SourceInfo source, ConnectionError error);
}
