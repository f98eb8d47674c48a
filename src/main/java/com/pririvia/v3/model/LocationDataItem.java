/*
 * A location sample with latitude, longitude, accuracy, altitude and timestamp that can be passed
 * through a Parcel. Unlike DrvLocation, it carries accuracy and has no Gson names.
 */
package com.pririvia.v3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class LocationDataItem implements Parcelable {
    private double latitude;
    public double getLatitude() {
        return this.latitude;
    }

    private double longitude;
    public double getLongitude() {
        return this.longitude;
    }

    private float accuracy;
    public float getAccuracy() {
        return this.accuracy;
    }

    private double altitude;
    public double getAltitude() {
        return this.altitude;
    }

    private long timestamp;
    public long getTimestamp() {
        return this.timestamp;
    }

    public LocationDataItem(double latitude, double longitude, float accuracy, double altitude, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.altitude = altitude;

        this.timestamp = timestamp;
    }

    /**
     * Keeps only latitude and longitude.
     */
    public LatLng toLatLng() {
        return new LatLng(this.latitude, this.longitude);
    }

    /**
     * Must read in write order: two doubles, then the float accuracy, then altitude and timestamp.
     * Reading accuracy as a double would shift every later field.
     */
    protected LocationDataItem(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readFloat();
        altitude = in.readDouble();
        timestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(accuracy);
        dest.writeDouble(altitude);
        dest.writeLong(timestamp);
    }


    /**
     * Lets Android rebuild single items and arrays from a Parcel.
     */
    public static final Parcelable.Creator<LocationDataItem> CREATOR = new Parcelable.Creator() {
        @Override
        public LocationDataItem createFromParcel(Parcel source) {
            return new LocationDataItem(source);
        }

        @Override
        public LocationDataItem[] newArray(int size) {
            return new LocationDataItem[size];
        }
    };
}
