/*
 * Records a distraction interval as a start time and a duration, with Gson field names for
 * serialization.
 */
package com.pririvia.co.common.rese.distraction;

import com.google.gson.annotations.SerializedName;

public class DistractedDrivingEvent {

    @SerializedName(value = "startTime")
    private long startTime;

    @SerializedName(value = "duration")
    private long duration;

    public long getStartTime() {
        return this.startTime;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The start is fixed here; duration stays 0 until setDuration is called.
     */
    public DistractedDrivingEvent(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        return "DistractedDrivingEvent: " +
                " startTime=" + startTime +
                " duration=" + duration;

    }
}
