package com.ralvavan.utils.net;

/**
 * Kinds of network connection.
 */
public enum ConnectionType {
    /**
     * Only these kinds are reported, and other network types are left out of the set.
     */
    WIFI,
    MOBILE,
    ETHERNET,
    WIMAX
}
