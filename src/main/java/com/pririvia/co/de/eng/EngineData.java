package com.pririvia.co.de.eng;

import com.pririvia.v3.model.DrvLocation;

/**
 * What the engine measured around a trip.
 */
public class EngineData {

    /**
     * The distance (m) and time (s) driven before recording began, from where the drive started.
     */
    public static class Compensation {
        private final float distance;
        private final long duration;
        private final DrvLocation location;

        public Compensation(float distance, long duration, DrvLocation location) {
            this.distance = distance;
            this.duration = duration;
            this.location = location;
        }

        public float getDistance() {
            return distance;
        }

        public long getDuration() {
            return duration;
        }

        public DrvLocation getLocation() {
            return location;
        }
    }
}
