package com.ralvavan.dp.reader.model.annotations.settings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * How a reader's annotations are synchronized: the SynchronizationServiceFactory class to use and
 * the settings of its distant store.
 */
public class AnnotationsSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _synchServiceClassName;
    /**
     * Starts empty, so the getter returns a map even when no settings were set.
     */
    private HashMap<String, Object> _distantSettings = new HashMap<String, Object>();

    public String getSynchServiceClassName() {
        return _synchServiceClassName;
    }

    public void setSynchServiceClassName(String synchServiceClassName) {
        _synchServiceClassName = synchServiceClassName;
    }

    /**
     * Returns the live map, so changes made through it change these settings.
     */
    public Map<String, Object> getDistantSettings() {
        return _distantSettings;
    }

    /**
     * @param distantSettings copied, so that the settings stay serializable
     */
    public void setDistantSettings(Map<String, Object> distantSettings) {
        // A null map throws here. Later changes to the caller's map do not reach these settings.
        _distantSettings = new HashMap<String, Object>(distantSettings);
    }
}
