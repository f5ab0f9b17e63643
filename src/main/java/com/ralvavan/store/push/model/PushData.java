package com.ralvavan.store.push.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Decoded push payload. Setters do no checks, so the nullability notes on the getters are kept
 * only by the callers.
 */
public class PushData {

    private String _message;
    private boolean _isContentAvailable;
    private boolean _isNewContent;
    private String _issueId;
    private String _titleId;
    private boolean _isSubscriber;

    private String _issueName;
    private Date _sendingDate;

    /**
     * Starts empty, so getAdditionalFields is non-null until a setter replaces the map.
     */
    private Map<String, String> _additionalFields = new HashMap<>();

    /**
     * The text of the alert message, or null.
     */
    @Nullable
    public String getMessage() {
        return _message;
    }

    public void setMessage(@Nullable String message) {
        _message = message;
    }

    /**
     * If true then push-content-available is enabled.
     */
    public boolean isContentAvailable() {
        return _isContentAvailable;
    }

    public void setContentAvailable(boolean contentAvailable) {
        _isContentAvailable = contentAvailable;
    }

    /**
     * If true then a new content is available.
     */
    public boolean isNewContent() {
        return _isNewContent;
    }

    public void setNewContent(boolean newContent) {
        _isNewContent = newContent;
    }

    /**
     * Additional fields in the payload.
     */
    @NonNull
    public Map<String, String> getAdditionalFields() {
        // Returns the stored map itself, not a copy, so changes made by callers alter this
        // instance.
        return _additionalFields;
    }

    /**
     * The map is stored as given and not copied, so later changes by the caller show up here.
     */
    public void setAdditionalFields(@NonNull Map<String, String> additionalFields) {
        _additionalFields = additionalFields;
    }

    /**
     * the related issueId, or null
     */
    @Nullable
    public String getIssueId() {
        return _issueId;
    }

    public void setIssueId(@Nullable String issueId) {
        _issueId = issueId;
    }

    /**
     * the related titleId, or null
     */
    @Nullable
    public String getTitleId() {
        return _titleId;
    }

    public void setTitleId(@Nullable String titleId) {
        _titleId = titleId;
    }

    /**
     * Returns the related date in which the push notification has been sent
     */
    @Nullable
    public Date getSendingDate() {
        return _sendingDate;
    }

    public void setSendingDate(@Nullable Date sendingDate) {
        _sendingDate = sendingDate;
    }

    /**
     * the related subscriber status, true if subscriber
     */
    public boolean isSubscriber() {
        return _isSubscriber;
    }

    public void setSubscriber(boolean subscriber) {
        _isSubscriber = subscriber;
    }

    /**
     * the related issue name
     * sent by the server if available on "issue_name"
     */
    @Nullable
    public String getIssueName() {
        return _issueName;
    }

    public void setIssueName(@Nullable String issueName) {
        _issueName = issueName;
    }
}
