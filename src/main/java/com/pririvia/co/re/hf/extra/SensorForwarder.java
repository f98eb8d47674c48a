/*
 * Receives sensor values and stores each as a TimedSample in a SampleRingBuffer. It reports to its
 * Listener through onFinished once the buffer is full and through onDataReady when onStop is
 * called. Trimming, window counts and JSON output pass straight through to the buffer.
 */
package com.pririvia.co.re.hf.extra;

import com.pririvia.sensor.BaseSensorReader;
import com.pririvia.co.re.hf.TimedSample;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class SensorForwarder implements BaseSensorReader.SensorListener {
    public static final String CLASS_NAME = SensorForwarder.class.getCanonicalName();

    private String tag;
    private SampleRingBuffer ringBuffer;
    private Listener listener;

    interface Listener {
        //buffer is full, no more data will be stored
        void onFinished();
        //data has been received and can be used
        void onDataReady();
    }

    public SensorForwarder(String tag, String bufferTag, Listener listener, int windowSize, int trainSize) {
        if (listener == null) {
            throw new IllegalArgumentException("null listener");
        }
        this.listener = listener;
        this.tag = tag;

        // Capacity is trainSize * 60 * windowSize samples, so 2 and 100 give 12000.
        ringBuffer = new SampleRingBuffer(trainSize*60 * windowSize, windowSize, bufferTag);
    }

    @Override
    public void onValues(float[] vals, long time) {

        ringBuffer.add((new TimedSample<float[]>(vals, time)));

        // full stays true, so onFinished fires again for every value after the buffer fills.
        if (ringBuffer.isFull()) {
            listener.onFinished();
        }
    }

    @Override
    public void onStop() {
        if (listener != null) {
            listener.onDataReady();
        }
    }


    public void trimBefore(long lastZeroTs) {
        ringBuffer.trimBefore(lastZeroTs);

    }


    public int getWindowCount() {
        return ringBuffer.getWindowCount();
    }


    public void writeTo(JsonWriter writer) throws IOException {
        // With less than one full window, neither the name nor a value is written.
        if (ringBuffer.getWindowCount() > 0) {
            writer.name(tag);
            ringBuffer.writeTo(writer);
        }
    }

}
