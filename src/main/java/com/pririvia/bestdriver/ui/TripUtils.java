/*
 * Stateless formatting and lookup helpers for the trip screens.
 */
package com.pririvia.bestdriver.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;

import com.pririvia.coord.PermissionManager;
import com.pririvia.coord.SystemUtils;

import java.util.Locale;

/**
 * Helpers for showing trips.
 */
public class TripUtils {

    /**
     * "1h 05m", "12m 30s" or "45s".
     */
    public static String formatDuration(long millis) {
        // Integer division drops partial seconds, so 999 ms reads as "0s". For example, 3930000 ms
        // is 3930 s, which is 1 h 5 m 30 s and is shown as "1h 05m" with the seconds dropped.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%dh %02dm", hours, minutes);
        }
        if (minutes > 0) {
            return String.format(Locale.US, "%dm %02ds", minutes, secs);
        }
        return String.format(Locale.US, "%ds", secs);
    }

    /**
     * Why trips cannot be recorded as location stands, or null when they can.
     */
    public static String getLocationWarning(Activity activity) {
        // The checks run in order and the first failing one is reported. With permission and GPS
        // both off, only the permission message shows.
        if (!PermissionManager.hasLocationPermission(activity)) {
            return "Location permission is off";
        }
        if (!SystemUtils.isGpsEnabled(activity)) {
            return "GPS is off";
        }
        if (!SystemUtils.isNetworkLocationEnabled(activity)) {
            return "Network location is off";
        }
        return null;
    }

    /**
     * The resource ids listed in a typed array.
     */
    public static int[] getResourceIds(Context context, int arrayId) {
        TypedArray array = context.getResources().obtainTypedArray(arrayId);
        int[] ids = new int[array.length()];
        for (int i = 0; i < ids.length; i++) {
            // An entry that is not a resource reference gives 0.
            ids[i] = array.getResourceId(i, 0);
        }
        // Recycled only after every id has been copied out.
        array.recycle();
        return ids;
    }
}
