package com.ralvavan.utils.greendroid;

import com.ralvavan.utils.crypto.MD5;

/**
 * Names of the image files kept on storage.
 */
public class ImageSDCache {

    /**
     * @return the file name an image of that URL (or identifier) is kept under: its MD5
     */
    public static String getFileNameFromUrl(String url) {
        // The same URL always gives the same 32-character name, and the name has no extension.
        return MD5.getHashString(url);
    }
}
