package com.ralvavan.dp.kioskwidgets.model;

/**
 * A document to download: its identifier, its URL and the name of its file.
 */
public class DocumentFileItem {

    private final String _identifier;
    private final String _url;
    private final String _fileName;

    /**
     * All three values are final and stored unchecked; null is kept as given.
     */
    public DocumentFileItem(String identifier, String url, String fileName) {
        _identifier = identifier;
        _url = url;
        _fileName = fileName;
    }

    public String getIdentifier() {
        return _identifier;
    }

    public String getURL() {
        return _url;
    }

    public String getFileName() {
        return _fileName;
    }
}
