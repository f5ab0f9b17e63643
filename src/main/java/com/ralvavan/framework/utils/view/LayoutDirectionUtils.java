package com.ralvavan.framework.utils.view;

/**
 * Layout direction, on every API level.
 */
public class LayoutDirectionUtils {

    /**
     * Its own type, so callers need none of the API 17 View layout-direction constants.
     */
    public enum LayoutDirection {
        LTR,
        RTL
    }
}
