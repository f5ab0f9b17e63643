package com.ralvavan.exceptions;

import android.content.Context;

/**
 * No available network connection is of an allowed type.
 */
public class NoMatchingNetworkException extends Exception {

    public NoMatchingNetworkException(Context context) {
        // The message text comes from the utils resources at construction, in the current locale.
        super(context.getString(com.ralvavan.utils.R.string.no_matching_network_exception));
    }
}
