package com.ralvavan.utils.crypto;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens the files of a downloaded issue. This build reads plain content only: it holds no
 * decryption, so no archive is ever taken as crypted.
 */
public class InputStreamFactory {

    private static final String LOG_TAG = "InputStreamFactory";

    private static InputStreamFactory sInstance;

    /**
     * One shared instance serves the process.
     */
    public static synchronized InputStreamFactory getInstance() {
        if (sInstance == null) {
            sInstance = new InputStreamFactory();
        }
        return sInstance;
    }

    /**
     * @return always false: crypted archives are not read by this build
     */
    public boolean isZaveCrypted() {
        return false;
    }

    /**
     * @return a buffered stream of the file, or null when it cannot be opened
     */
    public InputStream createInputStream(String path) {
        return createInputStream(new File(path));
    }

    /**
     * @return a buffered stream of the file, or null when it cannot be opened
     */
    public InputStream createInputStream(File file) {
        try {
            // The buffer keeps small reads from each going to the file. The caller closes the
            // stream.
            return new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            // A failure is logged and turned into null, so callers check for null.
            Log.w(LOG_TAG, "Cannot open " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * @return a plain (unbuffered) stream of the file, or null when it cannot be opened
     */
    public InputStream createFileInputStream(String path) {
        try {
            // This is the same as createInputStream without the buffer.
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            Log.w(LOG_TAG, "Cannot open " + path + ": " + e.getMessage());
            return null;
        }
    }
}
