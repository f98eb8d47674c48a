/*
 * Holds the single driving status for the process: whether a drive is active, whether it is
 * paused, and when it started. The mutators are synchronized, so threads see consistent updates.
 * reset() clears all three fields, and AppManager calls it during startup.
 */
package com.pririvia.app;

public class DrivingState {
    public static final String tag = DrivingState.class.getCanonicalName();
    private static DrivingState instance;
    private boolean active;
    private boolean paused;
    private long timestamp;

    public static synchronized DrivingState getInstance() {
        if (instance == null) {
            instance = new DrivingState();
        }
        return instance;
    }

    private DrivingState() {
    }

    public synchronized void reset() {
        active = false;
        paused = false;
        timestamp = 0;
    }

    /**
     * Paused is left unchanged here.
     */
    public synchronized void start(long timestamp) {
        this.active = true;
        this.timestamp = timestamp;
    }

    public synchronized void stop() {
        // Paused is not cleared on stop; only reset() or resume() clears it.
        this.active = false;
        this.timestamp = 0;
    }

    public synchronized void pause() {
        this.paused = true;
    }

    public synchronized void resume() {
        this.paused = false;
    }

    public synchronized boolean isPaused() {
        return this.paused;
    }

    public synchronized boolean isActive() {
        return this.active;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
