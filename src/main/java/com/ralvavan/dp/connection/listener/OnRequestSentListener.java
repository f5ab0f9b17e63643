package com.ralvavan.dp.connection.listener;

/**
 * Told of the requests sent to the publishing server.
 */
public interface OnRequestSentListener {

}
