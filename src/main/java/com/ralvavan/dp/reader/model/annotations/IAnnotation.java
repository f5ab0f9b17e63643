package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * A bookmark, note or text mark of one user on a page of one issue. The path is the page
 * reference "section/spread/page"; dates are in milliseconds.
 */
public interface IAnnotation {

    String getId();

    void setId(String id);

    String getIssueId();

    void setIssueId(String issueId);

    String getUserId();

    void setUserId(String userId);

    AnnotationTypeEnum getType();

    String getPath();

    void setPath(String path);

    /**
     * @return the location of the path, or null while the path is empty
     */
    ReaderLocation getLocation();

    boolean isDeleted();

    void isDeleted(boolean isDeleted);

    String getTitle();

    void setTitle(String title);

    String getNote();

    void setNote(String note);

    /**
     * @return the quoted text of the page, or null
     */
    String getText();

    int getColor();

    Long getModificationDate();

    void setModificationDate(Long time);

    Long getCreationDate();

    void setCreationDate(Long time);

    String getMetadata();

    void setMetadata(String metadata);
}
