package com.pririvia.co.re.hf;

/**
 * A source of sensor data that tells its listener when it has stopped.
 */
public interface SensorSource {

    interface Listener {
        void onStop();
    }
}
