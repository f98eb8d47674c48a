package com.pririvia.co.de.eng;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Fetches one GPS fix and hands it to the listener.
 */
public class LocationPoller implements LocationListener {

    public interface PollerListener {
        /**
         * The fix, or null when none can be had.
         */
        void onLocationResult(Location result);
    }

    private final LocationManager manager;
    private final PollerListener listener;
    private boolean running;

    public LocationPoller(Context context, PollerListener listener) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    public void start() {
        try {
            running = true;
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            running = false;
            listener.onLocationResult(null);
        }
    }

    public void stop() {
        running = false;
        manager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (running) {
            stop();
            listener.onLocationResult(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
