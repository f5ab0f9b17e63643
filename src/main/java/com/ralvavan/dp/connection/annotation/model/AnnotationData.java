/*
 * Holds the annotation service settings as a map of entries, which concrete subclasses fill by
 * parsing either raw JSON text or an already decoded map.
 */
package com.ralvavan.dp.connection.annotation.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The annotation service settings of the application, read from its settings JSON.
 */
public abstract class AnnotationData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The settings entries.
     */
    protected Map<String, Object> _metaData = new HashMap<String, Object>();

    public AnnotationData() {
    }

    /**
     * The abstract parse runs from this constructor before subclass field initializers, though
     * _metaData here is already created.
     */
    public AnnotationData(String jsonData) {
        parseAnnotationData(jsonData);
    }

    public AnnotationData(HashMap<String, Object> jsonData) {
        parseAnnotationData(jsonData);
    }

    abstract void parseAnnotationData(String jsonData);

    abstract void parseAnnotationData(HashMap<String, Object> jsonData);

    public Map<String, Object> getMetaData() {
        return _metaData;
    }
}
