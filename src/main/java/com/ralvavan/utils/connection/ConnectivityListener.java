package com.ralvavan.utils.connection;

/**
 * Network connectivity changes.
 */
public class ConnectivityListener {

    public interface OnConnectivityChangedListener {

        void onConnectivityChanged(boolean isConnected);
    }
}
