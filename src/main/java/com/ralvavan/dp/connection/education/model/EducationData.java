package com.ralvavan.dp.connection.education.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The education service (learning record store) settings of the application, read from its
 * settings JSON.
 */
public abstract class EducationData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The address of the service.
     */
    protected String _endpoint;

    /**
     * The other settings entries.
     */
    protected Map<String, Object> _metaData = new HashMap<String, Object>();

    public EducationData() {
    }

    /**
     * The abstract parse runs from this constructor, before a subclass's own field initializers.
     * Those run afterwards and overwrite what the parse set in them.
     */
    public EducationData(String jsonData) {
        parseEducationData(jsonData);
    }

    public EducationData(Map<String, Object> jsonData) {
        parseEducationData(jsonData);
    }

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract void parseEducationData(String jsonData);

    abstract void parseEducationData(Map<String, Object> jsonData);

    public String getEndpoint() {
        return _endpoint;
    }
}
