package com.ralvavan.utils.web.server;

/**
 * Receives the requests of the reader's local web server. Only the type is needed by the document
 * model (ReaderSettings); the web server's issue gives it its methods.
 */
public interface WebServerControllerListener {
}
