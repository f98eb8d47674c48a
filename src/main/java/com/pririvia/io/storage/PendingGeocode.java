/*
 * Holds one trip endpoint awaiting an address lookup: its reference time, its coordinates, and
 * whether it is the trip's start (true) or its end (false).
 */
package com.pririvia.io.storage;

/**
 * A trip start or end whose address is still to be looked up.
 */
public class PendingGeocode {
    public long referenceTime;
    public double latitude;
    public double longitude;
    public boolean isStart;

    public PendingGeocode(long referenceTime, double latitude, double longitude, boolean isStart) {
        this.referenceTime = referenceTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.isStart = isStart;
    }
}
