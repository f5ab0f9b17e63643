package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Listener of the session and of the issue list of the {@link KioskKitController}. Its methods
 * are called on the main thread.
 */
public interface KioskKitControllerListener
{
    /**
     * The connection started by {@link KioskKitController#connect()} succeeded.
     */
    void onLoginCompleted(KioskKitController sender);

    /**
     * The connection started by {@link KioskKitController#connect()} failed.
     */
    void onLoginFailed(KioskKitController sender, ConnectionError connectionError);

    /**
     * The titles, and the issues unless {@link KioskKitController#UPDATED_ONLY_TITLES}, were
     * refreshed and stored.
     */
    void onIssueListUpdated(KioskKitController sender);

    /**
     * An issue and its source were retrieved and stored.
     */
    void onIssueContentUpdated(KioskKitController sender, Issue issue);

    /**
     * A refresh failed, or the application runs in demo mode (DemoEnable).
     */
    void onError(KioskKitController sender, ConnectionError connectionError);

    /**
     * The data of these issues may be removed.
     */
    void canRemoveDataForIssue(List<Issue> purgeableIssues);
}
