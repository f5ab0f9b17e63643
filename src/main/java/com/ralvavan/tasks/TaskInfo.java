/*
 * Holds the texts, icons and intents for a task's notifications in four states: pending, success,
 * cancel and error. Values come either from the long constructor, or from the empty constructor
 * followed by the setters. Each setter overwrites the fields of one state. Any field never set
 * stays null, or 0 for the icons.
 */
package com.ralvavan.tasks;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * What the notifications of a task show: while it runs (pending), when it succeeds, when it is
 * cancelled and when it fails, with the images and the intents they open.
 */
public class TaskInfo {

    private String _pendingId;
    private int _icon;
    private int _smallIcon;
    private Bitmap _largeIcon;
    private Bitmap _successLargeIcon;
    private String _directSuccessMessage;
    private String _directFailureMessage;
    private Intent _progressingIntent;
    private Intent _successIntent;
    private Intent _failureIntent;
    private String _pendingTitle;
    private String _pendingMessage;
    private String _successTitle;
    private String _successMessage;
    private String _successTicker;
    private String _successAppName;
    private String _cancelTitle;
    private String _cancelMessage;
    private String _errorTitle;
    private String _errorMessage;

    public TaskInfo() {
    }

    /**
     * Leaves the large icons, the success ticker and the application name null; setImages and
     * setSuccess fill them.
     */
    public TaskInfo(String pendingId, int icon, String directSuccessMessage, String directFailureMessage,
                    Intent successIntent, Intent failureIntent, Intent progressingIntent,
                    String pendingTitle, String pendingMessage, String successTitle, String successMessage,
                    String cancelTitle, String cancelMessage, String errorTitle, String errorMessage) {
        _pendingId = pendingId;
        _icon = icon;
        // The constructor takes a single icon, so the small icon starts as that same resource
        // until setImages gives it its own value.
        _smallIcon = icon;
        _directSuccessMessage = directSuccessMessage;
        _directFailureMessage = directFailureMessage;
        _successIntent = successIntent;
        _failureIntent = failureIntent;
        _progressingIntent = progressingIntent;
        _pendingTitle = pendingTitle;
        _pendingMessage = pendingMessage;
        _successTitle = successTitle;
        _successMessage = successMessage;
        _cancelTitle = cancelTitle;
        _cancelMessage = cancelMessage;
        _errorTitle = errorTitle;
        _errorMessage = errorMessage;
    }

    /**
     * Replaces all four images at once, so a caller that wants to keep one of them must pass its
     * current value again.
     */
    public void setImages(int icon, Bitmap largeIcon, Bitmap successLargeIcon, int smallIcon) {
        _icon = icon;
        _largeIcon = largeIcon;
        _successLargeIcon = successLargeIcon;
        _smallIcon = smallIcon;
    }

    public void setProgressing(String title, String message, Intent intent) {
        _pendingTitle = title;
        _pendingMessage = message;
        _progressingIntent = intent;
    }

    /**
     * Also overwrites the direct success message given to the constructor, even with null.
     */
    public void setSuccess(String title, String message, Intent intent, String directMessage, String ticker, String appName) {
        _successTitle = title;
        _successMessage = message;
        _successIntent = intent;
        _directSuccessMessage = directMessage;
        _successTicker = ticker;
        _successAppName = appName;
    }

    /**
     * The cancel intent is stored in the failure intent field. It therefore replaces the
     * failureIntent given to the constructor, and getFailureIntent returns whichever was set last.
     */
    public void setCancel(String title, String message, Intent intent) {
        _cancelTitle = title;
        _cancelMessage = message;
        _failureIntent = intent;
    }

    /**
     * Sets only the two texts; the intent used for this state is the failure intent set by the
     * constructor or setCancel.
     */
    public void setException(String title, String message) {
        _errorTitle = title;
        _errorMessage = message;
    }

    public String getPendingId() {
        return _pendingId;
    }

    public int getSmallIcon() {
        return _smallIcon;
    }

    public Bitmap getLargeIcon() {
        return _largeIcon;
    }

    public Bitmap getSuccessLargeIcon() {
        return _successLargeIcon;
    }

    public Intent getProgressingIntent() {
        return _progressingIntent;
    }

    public String getPendingTitle() {
        return _pendingTitle;
    }

    public String getPendingMessage() {
        return _pendingMessage;
    }

    public String getSuccessTitle() {
        return _successTitle;
    }

    public String getSuccessMessage() {
        return _successMessage;
    }

    public Intent getSuccessIntent() {
        return _successIntent;
    }

    public String getCancelTitle() {
        return _cancelTitle;
    }

    public String getCancelMessage() {
        return _cancelMessage;
    }

    /**
     * Shared by the failure and the cancel states; see setCancel.
     */
    public Intent getFailureIntent() {
        return _failureIntent;
    }

    public String getErrorTitle() {
        return _errorTitle;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }
}
