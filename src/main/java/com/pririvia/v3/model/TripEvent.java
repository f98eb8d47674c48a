/*
 * A single driving event: a type code, time, coordinate array, severity, duration, magnitude and
 * speed, serialized by Gson under those names. BaseTripData groups these events by getType, so the
 * type code decides which list an event joins.
 */
package com.pririvia.v3.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class TripEvent {
    /**
     * Type codes 1 to 7; these are the keys of BaseTripData's eventsByType map.
     */
    public static final int EVENT_TYPE_ACCELERATION = 1;
    public static final int EVENT_TYPE_BRAKING = 2;
    public static final int EVENT_TYPE_CORNERING = 3;
    public static final int EVENT_TYPE_HIGH_SPEED = 4;
    public static final int EVENT_TYPE_TURN = 5;
    public static final int EVENT_TYPE_CALL = 6;
    public static final int EVENT_TYPE_DISTRACTED_DRIVING = 7;

    /**
     * A lower number means a more severe event: HIGH is 1 and LOW is 3.
     */
    public static final int EVENT_SEVERITY_LOW = 3;
    public static final int EVENT_SEVERITY_MEDIUM = 2;
    public static final int EVENT_SEVERITY_HIGH = 1;

    /**
     * Maps text labels to type codes, e.g. "PhoneUsage" to 7 and "ExSpeed" to 4; the keys are
     * matched case-sensitively.
     */
    private static final Map<String, Integer> event_trip_map = new HashMap<>();
    static {
        event_trip_map.put("Accel", EVENT_TYPE_ACCELERATION);
        event_trip_map.put("Corner", EVENT_TYPE_CORNERING);
        event_trip_map.put("ExSpeed", EVENT_TYPE_HIGH_SPEED);
        event_trip_map.put("Brake", EVENT_TYPE_BRAKING);
        event_trip_map.put("Call", EVENT_TYPE_CALL);
        event_trip_map.put("PhoneUsage", EVENT_TYPE_DISTRACTED_DRIVING);
        event_trip_map.put("Turn", EVENT_TYPE_TURN);
    }

    @SerializedName("type")
    private int type;

    @SerializedName("timestamp")
    private long timestamp;

    /**
     * Stored and returned by reference, not copied.
     */
    @SerializedName("location")
    private double[] location;

    @SerializedName("severity")
    private int severity;

    @SerializedName("duration")
    private int duration;

    @SerializedName("magnitude")
    private double magnitude;

    @SerializedName("speed")
    private int speed;

    /**
     * Leaves all other fields at zero or null.
     */
    public TripEvent(int type) {
        this.type = type;
    }

    /**
     * No value is checked, so type and severity can fall outside the constants.
     */
    public TripEvent(int type,
                     long timestamp,
                     double[] location,
                     int severity,
                     int duration,
                     double magnitude,
                     int speed) {
        this.type = type;
        this.timestamp = timestamp;
        this.location = location;
        this.severity = severity;
        this.duration = duration;
        this.magnitude = magnitude;
        this.speed = speed;
    }

    public int getType() {
        return type;
    }

    /**
     * Changing the type after the event has been stored in BaseTripData does not move it to
     * another list.
     */
    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double[] getLocation() {
        return location;
    }

    public void setLocation(double[] location) {
        this.location = location;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public double getMagnitude() {
        return magnitude;
    }

    public void setMagnitude(double magnitude) {
        this.magnitude = magnitude;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
