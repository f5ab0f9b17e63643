package com.ralvavan.utils.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvavan.utils.Internet;

/**
 * Network connectivity changes: registered for the system's connectivity broadcasts, it tells its
 * listener whether the network is there after each change.
 */
public class ConnectivityListener extends BroadcastReceiver {

    public interface OnConnectivityChangedListener {

        void onConnectivityChanged(boolean isConnected);
    }

    private final OnConnectivityChangedListener listener;

    public ConnectivityListener(OnConnectivityChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is ignored and the state is read again, so each broadcast reports the current
        // active network.
        listener.onConnectivityChanged(Internet.checkInternetConnection(context));
    }
}
