package com.pririvia.co.common.rese.distraction;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * One call found by EventAnalyzer. type defaults to 2; EventAnalyzer sets 0 for incoming,
 * otherwise 1 or 2.
 */
public class PhoneCallEvent {

    // Type
    @SerializedName(value = "type")
    private int type = 2;

    // Accessory list
    @SerializedName(value = "accessoriesList")
    private TreeSet<Integer> accessoriesList = new TreeSet<Integer>();

    // Start time
    @SerializedName(value = "startTime")
    private long startTime;

    // Duration
    @SerializedName(value = "duration")
    private long duration;

    /**
     * Ctor
     *
     * @param timestamp
     */
    public PhoneCallEvent(long timestamp) {
        startTime = timestamp;
    }

    /**
     * Return the accessories as an int array
     *
     * @return
     */
    public int[] getAccessories() {

        return toIntArray(accessoriesList);
    }

    /**
     * Treeset to int array
     *
     * @param set
     * @return
     */
    private int[] toIntArray(TreeSet<Integer> set) {
        // A TreeSet iterates in ascending order, so the array is sorted. For example, adds of 8, 2
        // and 4 give [2, 4, 8].
        int[] ret = new int[set.size()];
        Iterator<Integer> iterator = set.iterator();
        for (int i = 0; iterator.hasNext(); i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    /**
     * Add an accessory
     *
     * @param accessory
     */
    public void addAccessory(int accessory) {
        // Duplicate codes are ignored, so repeated adds leave one entry.
        accessoriesList.add(accessory);
    }

    /**
     * Call type
     *
     * @return
     */
    public int getType() {
        return type;
    }

    /**
     * Call type setter
     *
     * @param type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Call start time in unix time since epoch
     *
     * @return
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Duration of the call
     *
     * @return
     */
    public long getDuration() {
        return duration;
    }

    /**
     * duration setter
     *
     * @param duration
     */
    public void setDuration(long duration) {
        // Milliseconds, because EventAnalyzer passes differences of epoch-ms timestamps.
        this.duration = duration;
    }

    /**
     * To string method
     */
    public String toString() {
        return "PhoneCallEvent: " +
                " type=" + type +
                " accessoriesList=" + Arrays.toString(getAccessories()) +
                " startTime=" + startTime +
                " duration=" + duration;
    }
}
