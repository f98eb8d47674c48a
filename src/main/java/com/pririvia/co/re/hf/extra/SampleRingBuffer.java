/*
 * Collects timestamped three-axis samples into a fixed array until it holds capacity entries, then
 * ignores further adds. count is the index of the last stored sample (-1 when empty), so count + 1
 * is the number held. trimBefore can shrink count, getWindowCount reports whole windows, and
 * writeTo emits the samples and their timestamps as JSON.
 */
package com.pririvia.co.re.hf.extra;

import com.pririvia.coord.SystemUtils;
import com.pririvia.co.re.hf.TimedSample;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedList;

public class SampleRingBuffer {

    private TimedSample<float[]>[] samples;
    private int capacity;
    private int count;
    private int writeIndex;
    private boolean full;
    private int windowSize;
    private String tag;

    public SampleRingBuffer(int capacity, int winSize, String tag) {
        this.capacity = capacity;
        this.samples = new TimedSample[this.capacity];

        writeIndex = -1;
        count = -1;
        windowSize = winSize;

        this.tag = tag;
    }


    public synchronized void add(TimedSample<float[]> ts) {
        if (!full) {
            count += 1;
            samples[count] = ts;

            // full becomes true on the capacity-th sample, so capacity 3 fills at count 2.
            if (count >= capacity - 1) {
                full = true;
            }
        }
    }


    public void trimBefore(long ts) {
        if (ts > 0) {
            for (int i = 0; i <= count; i++) {
                if (samples[i].getTimestamp() >= ts) {
                    // Keeps the samples up to the one before the first sample at or after ts:
                    // timestamps 10, 20, 30 with ts 25 leave count 1 (10 and 20). A match at index
                    // 0 leaves one sample, and no match or ts <= 0 changes nothing.
                    count = Math.max(i - 1, 0);
                    break;
                }
            }
        }

    }


    public int getWindowCount() {
        // Integer division over the number of samples (count + 1), so 350 samples with windowSize
        // 100 give 3 windows.
        return (count + 1) / (windowSize);
    }


    public boolean isFull() {
        return full;
    }


    public void writeTo(JsonWriter jw) throws IOException {
        jw.beginObject();
        int curCount = count + 1;
        LinkedList<Long> timestamps = new LinkedList<Long>();
        jw.name(tag);
        jw.beginArray();
        for (int i = 0; i < curCount; i++) {
            // writeIndex starts at -1 and is never reset, so the first call reads from slot 0 and
            // a later call continues where the previous one stopped, wrapping at capacity.
            writeIndex = (writeIndex + 1) % capacity;
            TimedSample<float[]> sample = samples[writeIndex];
            jw.beginArray();
            timestamps.add(sample.getTimestamp());

            jw.value(SystemUtils.roundToDecimals(sample.getValues()[0], 5));
            jw.value(SystemUtils.roundToDecimals(sample.getValues()[1], 5));
            jw.value(SystemUtils.roundToDecimals(sample.getValues()[2], 5));

            jw.endArray();
        }

        jw.endArray();

        jw.name("TS");
        jw.beginArray();
        for (Long ts : timestamps) {
            jw.value(ts.longValue());
        }
        jw.endArray();

        jw.endObject();
    }
}
