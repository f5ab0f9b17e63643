/*
 * The path string is the stored form of the position, and getLocation parses it into a
 * page-position location on demand. The result is cached until setPath replaces the path. Equality
 * and hashing rest on the id alone, so the same annotation read from two stores is treated as one.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.text.TextUtils;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * A bookmark or note. Two annotations with the same non-empty id are equal, whichever store they
 * were read from.
 */
public class Annotation implements IAnnotation {

    /**
     * Fixed at construction, since it cannot be changed later.
     */
    private final AnnotationTypeEnum _type;
    private String _id;
    private String _issueId;
    private String _userId;
    private String _path;
    /**
     * Cache of the location parsed from _path, kept null until the first getLocation call.
     */
    private ReaderLocation _location;
    private boolean _deleted;
    private String _title;
    private String _note;
    /**
     * Both dates are primitive, so passing a null Long to the setters throws a
     * NullPointerException on unboxing, and an unset date reads back as 0.
     */
    private long _modificationDate;
    private long _creationDate;
    private String _metadata;

    public Annotation(AnnotationTypeEnum type) {
        _type = type;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public void setId(String id) {
        _id = id;
    }

    @Override
    public String getIssueId() {
        return _issueId;
    }

    @Override
    public void setIssueId(String issueId) {
        _issueId = issueId;
    }

    @Override
    public String getUserId() {
        return _userId;
    }

    @Override
    public void setUserId(String userId) {
        _userId = userId;
    }

    @Override
    public AnnotationTypeEnum getType() {
        return _type;
    }

    @Override
    public String getPath() {
        return _path;
    }

    @Override
    public void setPath(String path) {
        _path = path;
        // Dropping the cache makes the next getLocation parse the new path instead of returning
        // the old location.
        _location = null;
    }

    @Override
    public ReaderLocation getLocation() {
        // A null or empty path gives a null location, and nothing is cached.
        if (_location == null && !TextUtils.isEmpty(_path)) {
            _location = ReaderLocation.createReaderLocation(ReaderLocation.LOCATION_TYPE_PAGE_POSITION);
            _location.setLocation(_path);
        }
        return _location;
    }

    @Override
    public boolean isDeleted() {
        return _deleted;
    }

    @Override
    public void isDeleted(boolean isDeleted) {
        _deleted = isDeleted;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    @Override
    public void setTitle(String title) {
        _title = title;
    }

    @Override
    public String getNote() {
        return _note;
    }

    @Override
    public void setNote(String note) {
        _note = note;
    }

    /**
     * Bookmarks and notes quote no text of the page.
     */
    @Override
    public String getText() {
        return null;
    }

    /**
     * Bookmarks and notes mark no text, so they have no colour.
     */
    @Override
    public int getColor() {
        return 0;
    }

    @Override
    public Long getModificationDate() {
        return _modificationDate;
    }

    @Override
    public void setModificationDate(Long time) {
        _modificationDate = time;
    }

    @Override
    public Long getCreationDate() {
        return _creationDate;
    }

    @Override
    public void setCreationDate(Long time) {
        _creationDate = time;
    }

    @Override
    public String getMetadata() {
        return _metadata;
    }

    @Override
    public void setMetadata(String metadata) {
        _metadata = metadata;
    }

    @Override
    public boolean equals(Object o) {
        // Without an id, an annotation equals only itself. With an id, it equals any IAnnotation
        // whose id matches.
        return this == o || (o instanceof IAnnotation && !TextUtils.isEmpty(_id) && _id.equals(((IAnnotation) o).getId()));
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, and so does an empty one, while equal annotations share an id and
        // therefore a hash.
        return _id == null ? 0 : _id.hashCode();
    }
}
