package com.pririvia.co.de.eng;

import com.pririvia.co.de.geo.GWrapper;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the geofences that watch for a drive starting around a point. Ids are the name with the
 * radius index in front ("0end") for rings, or with "S" after it ("endS") for a single fence.
 */
public class GeofenceFactory {
    private static final int TRANSITIONS = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;

    /**
     * One fence per radius.
     */
    public static List<GWrapper> createMultiRadius(double lat, double lng, float[] radii, String name) {
        List<GWrapper> result = new ArrayList<GWrapper>();
        for (int i = 0; i < radii.length; i++) {
            result.add(new GWrapper(i + name, lng, lat, radii[i], Geofence.NEVER_EXPIRE, TRANSITIONS));
        }
        return result;
    }

    /**
     * A single fence of twice the radius: fewer, larger fences wake the device less often.
     */
    public static List<GWrapper> createBatterySave(double lat, double lng, float radius, String name) {
        List<GWrapper> result = new ArrayList<GWrapper>();
        result.add(new GWrapper(name + "S", lng, lat, radius * 2, Geofence.NEVER_EXPIRE, TRANSITIONS));
        return result;
    }

    /**
     * A single fence of the radius itself, so that leaving it is noticed soon.
     */
    public static List<GWrapper> createFast(double lat, double lng, float radius, String name) {
        List<GWrapper> result = new ArrayList<GWrapper>();
        result.add(new GWrapper(name + "S", lng, lat, radius, Geofence.NEVER_EXPIRE, TRANSITIONS));
        return result;
    }
}
