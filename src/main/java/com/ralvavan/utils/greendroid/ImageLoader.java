package com.ralvavan.utils.greendroid;

/**
 * Where downloaded images are kept on storage.
 */
public class ImageLoader {

    /** The folder of the image files, set by the application at start. */
    public static String CACHE_SDCARD_DIR_PATH = null;
}
