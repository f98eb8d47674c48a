/*
 * Carries one circular geofence (id, center, radius, expiration, transition mask) so it can move
 * between Android components as a Parcel and be read or written by Gson under the serialized
 * names. toGeofence turns the stored values into a Play services Geofence, and getPoint builds a
 * map LatLng from the same center on first use. Identity is the id alone, so wrappers with the
 * same id collapse in sets and maps whatever their position or radius.
 */
package com.pririvia.co.de.geo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/*
 * Parcelable and serializable holder for the data of a circular geofence.
 */
public class GWrapper implements Parcelable {

    @SerializedName("id")
    private String id;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("radius")
    private float radius;

    @SerializedName("expiration")
    private long expiration;

    @SerializedName("transition")
    private int transition;

    /**
     * Transient, so Gson skips it, and the Parcel never writes it; getPoint rebuilds it from
     * latitude and longitude when needed.
     */
    @SerializedName("point")
    private transient LatLng point;

    private GWrapper() {
    }

    /**
     * The argument order is longitude before latitude, unlike LatLng and the Parcel layout.
     */
    public GWrapper(String id, double longitude, double latitude, float radius, long expiration, int transition) {
        this.id = id;
        this.longitude = longitude;
        this.latitude = latitude;
        this.radius = radius;
        this.expiration = expiration;
        this.transition = transition;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (id, latitude, longitude,
     * radius, expiration, transition); changing one side without the other scrambles the values.
     */
    public GWrapper(Parcel p) {
        this.id = p.readString();
        this.latitude = p.readDouble();
        this.longitude = p.readDouble();
        this.radius = p.readFloat();
        this.expiration = p.readLong();
        this.transition = p.readInt();
    }

    public LatLng getPoint() {
        if (this.point == null) {
            this.point = new LatLng(latitude, longitude);
        }
        return this.point;
    }

    public String getId() {
        return id;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public float getRadius() {
        return radius;
    }

    public long getExpiration() {
        return expiration;
    }

    public int getTransition() {
        return transition;
    }

    /**
     * Expiration is passed as a duration in milliseconds and transition as the transition-type
     * mask; the id becomes the request id reported back on transitions.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder().setTransitionTypes(getTransition())
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expiration)
                .setRequestId(id)
                .build();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GWrapper && ((GWrapper) o).getId().equals(id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public static final Creator<GWrapper> CREATOR = new Creator<GWrapper>() {
        @Override
        public GWrapper createFromParcel(Parcel in) {
            return new GWrapper(in);
        }

        @Override
        public GWrapper[] newArray(int size) {
            return new GWrapper[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(radius);
        dest.writeLong(expiration);
        dest.writeInt(transition);
    }
}
