package com.pririvia.feeder.buffer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SensorBuffer {
    public enum SensorType {
        acceleration,
        location,
        gyro
    }

    public static class SensorSample {
        public float[] values;
        public long timestamp;
    }

    public static class LocationFix {
        public double[] latLng;
        public double altitude;
        public float speed;
        public float accuracy;
        public long timestamp;
        public long startTimestamp;
    }


    private ArrayList<SensorSample> accelSamples = new ArrayList<SensorSample>();
    private ArrayList<SensorSample> gyroSamples = new ArrayList<SensorSample>();
    private ArrayList<LocationFix> fixes = new ArrayList<LocationFix>();

    /**
     * Each index holds the position of the last entry handed out, -1 before the first.
     */
    private AtomicInteger accelIndex = new AtomicInteger(-1);
    private AtomicInteger gyroIndex = new AtomicInteger(-1);
    private AtomicInteger locationIndex = new AtomicInteger(-1);

    public boolean hasMoreGyro() {
        return hasMore(SensorType.gyro);
    }

    public boolean hasMoreAccel() {
        return hasMore(SensorType.acceleration);
    }

    public boolean hasMoreLocation() {
        return hasMore(SensorType.location);
    }

    /**
     * True while an entry follows the current index. With 3 entries, index 1 gives true and index
     * 2 gives false. An empty list gives false for any index of -1 or more.
     */
    private boolean hasMore(SensorType sensor) {
        switch (sensor) {
            case acceleration:
                return accelIndex.get() < accelSamples.size() - 1;
            case gyro:
                return gyroIndex.get() < gyroSamples.size() - 1;
            case location:
                return locationIndex.get() < fixes.size() - 1;
            default:
                return false;
        }
    }

    /**
     * Advances the index before reading, so callers check hasMoreLocation first.
     */
    public LocationFix nextLocation() {
        return fixes.get(locationIndex.incrementAndGet());
    }

    public SensorSample nextAccel() {
        return accelSamples.get(accelIndex.incrementAndGet());
    }

    public SensorSample nextGyro() {
        return gyroSamples.get(gyroIndex.incrementAndGet());
    }
}
