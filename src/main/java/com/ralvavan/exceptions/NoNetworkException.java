/*
 * Checked exception carrying the localized no-network message read from the given context's
 * resources.
 */
package com.ralvavan.exceptions;

import android.content.Context;

/**
 * No network connection is available.
 */
public class NoNetworkException extends Exception {

    public NoNetworkException(Context context) {
        super(context.getString(com.ralvavan.utils.R.string.no_network_exception));
    }
}
