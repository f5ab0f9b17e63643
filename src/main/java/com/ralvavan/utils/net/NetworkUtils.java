/*
 * Lists the kinds of connection the device has connected now, by reading the NetworkInfo of each
 * network and mapping its legacy type to a ConnectionType. Lollipop and later enumerate Network
 * objects, while older releases ask for every NetworkInfo at once.
 */
package com.ralvavan.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * The network connections of the device.
 */
public class NetworkUtils {

    /**
     * @return a new set of the kinds of connection that are connected now (empty when none)
     */
    @SuppressWarnings("deprecation")
    public static EnumSet<ConnectionType> getAvailableConnection(Context context) {
        EnumSet<ConnectionType> available = EnumSet.noneOf(ConnectionType.class);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the result is the empty set rather than null.
        if (connectivityManager == null) {
            return available;
        }
        List<NetworkInfo> networkInfos = new ArrayList<NetworkInfo>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (Network network : connectivityManager.getAllNetworks()) {
                // getNetworkInfo can return null for a network that has gone away meanwhile, which
                // the loop below skips.
                networkInfos.add(connectivityManager.getNetworkInfo(network));
            }
        } else {
            Collections.addAll(networkInfos, connectivityManager.getAllNetworkInfo());
        }
        for (NetworkInfo networkInfo : networkInfos) {
            if (networkInfo != null && networkInfo.isConnected()) {
                ConnectionType type = typeOf(networkInfo.getType());
                if (type != null) {
                    // A set keeps each kind once, so two connected mobile networks give a single
                    // MOBILE.
                    available.add(type);
                }
            }
        }
        return available;
    }

    @SuppressWarnings("deprecation")
    private static ConnectionType typeOf(int networkType) {
        // Every mobile subtype counts as MOBILE; types not listed, such as Bluetooth or VPN, give
        // null and are not reported.
        switch (networkType) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return ConnectionType.MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.ETHERNET;
            case ConnectivityManager.TYPE_WIMAX:
                return ConnectionType.WIMAX;
            default:
                return null;
        }
    }
}
