/*
 * Mutable holder for one reference-cache record: application, user, issue and the date of the last
 * change. The setters, which IReferenceCaches lacks, let LocalAnnotationsEntities fill a record
 * from a database row.
 */
package com.ralvavan.dp.reader.model.annotations;

/**
 * The date of the last change of one user's annotations of one issue.
 */
public class ReferenceCaches implements IReferenceCaches {

    private String _appId;
    private String _userId;
    private String _refId;
    private long _modificationDate;

    @Override
    public String getAppId() {
        return _appId;
    }

    /**
     * Not on the interface; callers holding only an IReferenceCaches cannot change a record.
     */
    public void setAppId(String appId) {
        _appId = appId;
    }

    @Override
    public String getUserId() {
        return _userId;
    }

    public void setUserId(String userId) {
        _userId = userId;
    }

    @Override
    public String getRefId() {
        return _refId;
    }

    public void setRefId(String refId) {
        _refId = refId;
    }

    @Override
    public long getModificationDate() {
        return _modificationDate;
    }

    public void setModificationDate(long modificationDate) {
        _modificationDate = modificationDate;
    }
}
