package com.pririvia.co.de.geo;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Text for a geofencing error code.
 */
public class GeofenceErrorMessages {
    public static String getErrorText(Context context, int code) {
        return GeofenceStatusCodes.getStatusCodeString(code);
    }
}
