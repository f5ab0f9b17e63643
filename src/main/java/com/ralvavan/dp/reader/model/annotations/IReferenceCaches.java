package com.ralvavan.dp.reader.model.annotations;

/**
 * The date of the last change of one user's annotations of one issue (the reference) in one
 * application.
 */
public interface IReferenceCaches {

    String getAppId();

    String getUserId();

    String getRefId();

    long getModificationDate();
}
