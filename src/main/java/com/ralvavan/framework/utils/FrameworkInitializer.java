package com.ralvavan.framework.utils;

import android.content.Context;

/**
 * Gives the framework utilities the application context they work with (screen density and the
 * like) once, at application start.
 */
public class FrameworkInitializer {

    private static Context sContext;

    /**
     * @param context     any context of the application
     * @param configClass the application's configuration class
     */
    public static void init(Context context, Class<?> configClass) {
        // The application context is stored rather than the one passed, so a passed activity is
        // not retained by this static field. configClass is not used, and a later call replaces
        // the context.
        sContext = context.getApplicationContext();
    }

    /**
     * @return the application context, or null before init
     */
    public static Context getContext() {
        return sContext;
    }
}
