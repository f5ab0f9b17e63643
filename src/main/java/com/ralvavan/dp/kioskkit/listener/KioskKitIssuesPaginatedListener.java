package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Answer of a request of the issues of a title, once they are stored.
 */
public interface KioskKitIssuesPaginatedListener
{
    /**
     * The answer to a request that has no pages, so it carries no moreToLoad flag. Its other
     * parameters are as in the overload below.
     */
    void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error);

    /**
     * @param title The stored title, null when it is not stored.
     * @param issues The issues of the page asked for, empty on error.
     * @param moreToLoad Whether the server holds more issues after this page.
     * @param error Never null; its type is NoError on success.
     */
    void onIssuesUpdated(Title title, List<Issue> issues, boolean moreToLoad, ConnectionError error);
}
