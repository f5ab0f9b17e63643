package com.ralvavan.dp.kioskwidgets.controller;

/**
 * The one manager that the kiosk's controllers share.
 */
public class ControllerManager {

    private static ControllerManager sInstance;

    /**
     * Synchronized so that two threads calling it first get the same instance.
     */
    public static synchronized ControllerManager getInstance() {
        if (sInstance == null) {
            sInstance = new ControllerManager();
        }
        return sInstance;
    }

    private ControllerManager() {
    }
}
