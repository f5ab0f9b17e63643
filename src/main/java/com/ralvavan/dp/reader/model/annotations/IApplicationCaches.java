package com.ralvavan.dp.reader.model.annotations;

/**
 * The date of the last synchronization of one user's annotations in one application.
 */
public interface IApplicationCaches {

    String getAppId();

    void setAppId(String appId);

    String getUserId();

    void setUserId(String userId);

    long getSynchronizationDate();

    void setSynchronizationDate(long synchronizationDate);
}
