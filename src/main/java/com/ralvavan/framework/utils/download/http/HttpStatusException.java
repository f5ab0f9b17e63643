package com.ralvavan.framework.utils.download.http;

/**
 * An HTTP answer whose status is not the one expected.
 */
public class HttpStatusException extends Exception {

    /**
     * The status received, e.g. 404, which the message also shows as "HTTP status 404".
     */
    private final int _statusCode;

    public HttpStatusException(int statusCode) {
        super("HTTP status " + statusCode);
        _statusCode = statusCode;
    }

    public int getStatusCode() {
        return _statusCode;
    }
}
