package com.pririvia.core.common;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

/**
 * TODO(trips)
 */
public class GeocodingService {
    public static void enqueueGeocode(long referenceTime, LatLng point, boolean isStart, Context context) {
    }

    public static void retrievePending(Context context) {
    }
}
