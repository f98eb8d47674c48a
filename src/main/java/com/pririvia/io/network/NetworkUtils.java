/*
 * Reads connectivity from the system ConnectivityManager and the mobile data switch from the
 * global settings.
 */
package com.pririvia.io.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * The device's connection state.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when the manager is missing or no network is active, and every caller then
        // reports false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that is active but not yet connected counts as no connection.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isCellularConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Whether the user has mobile data switched on, connected or not.
     */
    public static boolean isMobileDataEnabled(Context context) {
        // A device that has never stored mobile_data reads the default 1 and counts as switched
        // on.
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
    }
}
