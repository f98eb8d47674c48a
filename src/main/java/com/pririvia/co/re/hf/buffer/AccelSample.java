/*
 * Holds one accelerometer reading in multiples of Earth gravity, along with a timestamp supplied
 * by the caller.
 */
package com.pririvia.co.re.hf.buffer;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class AccelSample {
	public float[] values = new float[3];
	public long timestamp;
    /** Keep sample values in Gs along with the given timestamp */
    public AccelSample(SensorEvent event, long timestamp) {
        // Divides m/s² by GRAVITY_EARTH, so 9.80665 becomes 1.0; the event must carry at least
        // three values.
        values[0] = event.values[0] / (float)SensorManager.GRAVITY_EARTH;
        values[1] = event.values[1] / (float)SensorManager.GRAVITY_EARTH;
        values[2] = event.values[2] / (float)SensorManager.GRAVITY_EARTH;
        this.timestamp = timestamp;
    }

}
