package com.pririvia.core.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.pririvia.app.AppManager;
import com.pririvia.io.storage.PendingGeocode;
import com.pririvia.io.storage.PrefStore;
import com.pririvia.v3.model.BaseTripData;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the addresses of trips' start and end points with Android's Geocoder, off the main
 * thread, and stores them in the saved trip; a point with no address marks the trip's address as
 * not found. A lookup that fails (no network) stays queued for the next retrievePending.
 */
public class GeocodingService extends IntentService {
    private static final Object LOCK = new Object();

    public GeocodingService() {
        super("GeocodingService");
    }

    public static void enqueueGeocode(long referenceTime, LatLng point, boolean isStart, Context context) {
        PrefStore store = AppManager.getInstance().getState().getStore();
        synchronized (LOCK) {
            List<PendingGeocode> pending = store.getPendingGeocodes();
            pending.add(new PendingGeocode(referenceTime, point.latitude, point.longitude, isStart));
            store.setPendingGeocodes(pending);
        }
        retrievePending(context);
    }

    public static void retrievePending(Context context) {
        context.startService(new Intent(context, GeocodingService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PrefStore store = AppManager.getInstance().getState().getStore();
        Geocoder geocoder = new Geocoder(this, Locale.US);
        List<PendingGeocode> pending = store.getPendingGeocodes();
        List<PendingGeocode> left = new ArrayList<PendingGeocode>();
        for (PendingGeocode point : pending) {
            List<Address> found;
            try {
                found = geocoder.getFromLocation(point.latitude, point.longitude, 1);
            } catch (IOException e) {
                left.add(point);
                continue;
            }
            BaseTripData trip = store.getBaseTrip(point.referenceTime);
            if (trip == null) {
                continue;
            }
            if (found == null || found.isEmpty()) {
                if (point.isStart) trip.markStartResolved(); else trip.markEndResolved();
            } else {
                if (point.isStart) trip.setStartAddress(found.get(0)); else trip.setEndAddress(found.get(0));
                store.saveTrip(trip, true);
            }
        }
        synchronized (LOCK) {
            // points queued while these were looked up come after them
            List<PendingGeocode> now = store.getPendingGeocodes();
            left.addAll(now.subList(Math.min(pending.size(), now.size()), now.size()));
            store.setPendingGeocodes(left);
        }
    }
}
