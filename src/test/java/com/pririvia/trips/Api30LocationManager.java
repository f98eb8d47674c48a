/*
 * Shadows LocationManager so that adding a GpsStatus listener always reports success and removing
 * one does nothing. Listeners are never stored, so no GpsStatus callback reaches them, while
 * location fixes still come through the inherited ShadowLocationManager.
 */
package com.pririvia.trips;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Device stand-in: the location service as a device gives it to an app that targets API 30 or below (this one targets 23), which
 * may still register GpsStatus listeners (Robolectric refuses them on any device above API 30).
 */
@Implements(LocationManager.class)
public class Api30LocationManager extends ShadowLocationManager {
    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
