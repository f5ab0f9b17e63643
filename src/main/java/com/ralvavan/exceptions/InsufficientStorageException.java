/*
 * Checked exception whose message is the localized insufficient-storage text taken from the
 * context's string resources.
 */
package com.ralvavan.exceptions;

import android.content.Context;

/**
 * Not enough storage space left.
 */
public class InsufficientStorageException extends Exception {

    public InsufficientStorageException(Context context) {
        super(context.getString(com.ralvavan.utils.R.string.insufficient_storage_exception));
    }
}
