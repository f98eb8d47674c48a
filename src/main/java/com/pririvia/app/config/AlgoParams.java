/*
 * Gson fills the fields by their serialized names. A key absent from the JSON keeps the field
 * initialiser, so the thresholds fall back to 65 and 15 and the sample rate to 0.
 */
package com.pririvia.app.config;

import com.google.gson.annotations.SerializedName;

/**
 * The trip algorithm's parameters from the config's "algoParams".
 */
public class AlgoParams {

    /**
     * Held as text and defaults to "0" when the config leaves it out.
     */
    @SerializedName("version")
    public String version = "0";

    /**
     * Minutes of raw accelerometer data to keep per trip; 0 keeps none.
     */
    @SerializedName("sampleRate")
    private int sampleRate;

    /**
     * Speeds (mph) whose crossing keeps a track point in the report.
     */
    @SerializedName("speedThresholdHigh")
    private int speedThresholdHigh = 65;

    @SerializedName("speedThresholdLow")
    private int speedThresholdLow = 15;

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSpeedThresholdHigh() {
        return speedThresholdHigh;
    }

    public int getSpeedThresholdLow() {
        return speedThresholdLow;
    }
}
