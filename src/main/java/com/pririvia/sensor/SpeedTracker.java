/*
 * Keeps a sliding window of the newest 300 speeds and drops the oldest on overflow. All methods
 * share the instance lock, so adds and queries from different threads don't interleave.
 */
package com.pririvia.sensor;

import java.util.LinkedList;

/**
 * The latest GPS speeds (km/h) of a speed check.
 */
public class SpeedTracker {
    private static final int CAPACITY = 300;
    private final LinkedList<Integer> speeds = new LinkedList<Integer>();

    public synchronized void addSpeed(int kmh) {
        speeds.addLast(kmh);
        if (speeds.size() > CAPACITY) {
            speeds.removeFirst();
        }
    }

    /**
     * How many of the last samples are above the speed.
     */
    public synchronized int countAbove(int lastSamples, int kmh) {
        int count = 0;
        int seen = 0;
        // Walks back from the newest sample, stopping after lastSamples or at the oldest; with
        // speeds 50, 70, 90, countAbove(2, 60) counts 2. Only speeds strictly above count.
        for (int i = speeds.size() - 1; i >= 0 && seen < lastSamples; i--, seen++) {
            if (speeds.get(i) > kmh) {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether the last two samples are both above the speed.
     */
    public synchronized boolean hasSequenceAbove(int kmh) {
        int n = speeds.size();
        return n >= 2 && speeds.get(n - 1) > kmh && speeds.get(n - 2) > kmh;
    }

    public synchronized void reset() {
        speeds.clear();
    }
}
