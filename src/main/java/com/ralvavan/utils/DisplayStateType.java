package com.ralvavan.utils;

/**
 * Whether a bar is shown.
 */
public enum DisplayStateType {
    /**
     * This state and HIDDEN are the only two; there is no in-between state.
     */
    VISIBLE,
    HIDDEN
}
