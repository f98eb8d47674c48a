/*
 * Acts as a LocationListener that appends each fix to five parallel lists, so index i of every
 * list describes the same fix. Status and provider callbacks are ignored. The getters hand out the
 * live lists, not copies.
 */
package com.pririvia.sensor;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

/**
 * The GPS track of the trip being recorded: each fix's coordinates [latitude, longitude],
 * altitude, time, heading and speed (mph).
 */
public class TripPoints implements LocationListener {
    private final LinkedList<LinkedList<Double>> coordinates = new LinkedList<LinkedList<Double>>();
    private final LinkedList<Integer> altitudes = new LinkedList<Integer>();
    private final LinkedList<Long> timestamps = new LinkedList<Long>();
    private final LinkedList<Double> headings = new LinkedList<Double>();
    private final LinkedList<Double> speeds = new LinkedList<Double>();

    @Override
    public synchronized void onLocationChanged(Location location) {
        // Each point is its own two-element list, latitude then longitude.
        LinkedList<Double> point = new LinkedList<Double>();
        point.add(location.getLatitude());
        point.add(location.getLongitude());
        coordinates.add(point);
        // Altitude is truncated to whole meters.
        altitudes.add((int) location.getAltitude());
        // Fix time as the location reports it, in epoch milliseconds, not relative to the trip
        // start.
        timestamps.add(location.getTime());
        headings.add((double) location.getBearing());
        // Speed in m/s times 2.23694 gives mph, so 10 m/s is stored as 22.37.
        speeds.add(location.getSpeed() * 2.23694);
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

    public LinkedList<LinkedList<Double>> getCoordinates() {
        return coordinates;
    }

    public LinkedList<Integer> getAltitudes() {
        return altitudes;
    }

    public List getTimestamps() {
        return timestamps;
    }

    public List getHeadings() {
        return headings;
    }

    public LinkedList<Double> getSpeeds() {
        return speeds;
    }
}
