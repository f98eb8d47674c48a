package com.pririvia.co.re.hf;

/**
 * One sensor reading and when it was taken (wall-clock ms).
 */
public class TimedSample<T> {
    private final T values;
    private final long timestamp;

    public TimedSample(T values, long timestamp) {
        this.values = values;
        this.timestamp = timestamp;
    }

    public T getValues() {
        return values;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
