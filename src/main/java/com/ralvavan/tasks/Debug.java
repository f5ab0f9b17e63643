package com.ralvavan.tasks;

/**
 * Logging switch of the tasks package.
 */
public class Debug {

    /**
     * This is not final, so logging can be switched at run time. It is off by default.
     */
    public static boolean LOGENABLED = false;
}
