package com.pririvia.co.re.hf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.pririvia.sensor.BaseSensorReader;

/**
 * Reads the accelerometer at the given rate and hands each reading, in G, to the listener.
 */
public class SensorTracker extends BaseSensorReader implements SensorHub, SensorEventListener {

    public SensorTracker(Context context, long timeOffset, long bootOffset, float frequency, SensorListener listener) {
        super(context, timeOffset, bootOffset, frequency, listener);
        registerSensor(Sensor.TYPE_ACCELEROMETER, this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = copyValues(event.values);
        for (int i = 0; i < values.length; i++) {
            values[i] = toG(values[i]);
        }
        deliverValues(values, event.timestamp);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void stop() {
        flush();
        if (listener != null) {
            listener.onStop();
        }
    }

    @Override
    public void flush() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        super.stop();
    }
}
