/*
 * A point with latitude, longitude, altitude and a timestamp. It is written to JSON under short
 * Gson names, and to a Parcel through writeToParcel and read back through the Parcel constructor.
 */
package com.pririvia.v3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.maps.model.LatLng;

public class DrvLocation implements SafeParcelable {
    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    @SerializedName("alt")
    private double altitude = 0;

    @SerializedName("ts")
    private long timestamp;

    /**
     * Leaves timestamp at 0.
     */
    public DrvLocation(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public DrvLocation(double latitude, double longitude, double altitude, long ts) {
        this(latitude, longitude, altitude);
        this.timestamp = ts;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public double getAltitude() {
        return this.altitude;
    }

    /**
     * Keeps only latitude and longitude, dropping altitude and timestamp.
     */
    public LatLng toLatLng() {
        return new LatLng(this.latitude, this.longitude);
    }

    /**
     * Reads fields in the same order writeToParcel writes them: latitude, longitude, altitude,
     * timestamp. Changing one side without the other misaligns every value.
     */
    public DrvLocation(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.altitude = in.readDouble();
        this.timestamp = in.readLong();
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
        dest.writeDouble(altitude);
        dest.writeLong(timestamp);
    }

    /**
     * Lets Android rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<DrvLocation> CREATOR = new Parcelable.Creator() {
        @Override
        public DrvLocation createFromParcel(Parcel in) {
            return new DrvLocation(in);
        }

        @Override
        public DrvLocation[] newArray(int size) {
            return new DrvLocation[size];
        }
    };
}
