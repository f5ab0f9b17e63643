package com.ralvavan.utils;

/**
 * Logging switch of the utilities and the reader.
 */
public class Debug {

    /**
     * The flag is static and not final, so it can be switched at run time. Logging is off by
     * default.
     */
    public static boolean LOGENABLED = false;
}
