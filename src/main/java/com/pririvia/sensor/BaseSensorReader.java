/*
 * Registers one Android sensor of a given type, receives its events on a background handler
 * thread, throttles them to a minimum interval and forwards values to a SensorListener with
 * millisecond timestamps. A subclass calls registerSensor with its own SensorEventListener and
 * passes event values and nanosecond timestamps to deliverValues, which applies the throttle and
 * the clock conversion in toElapsedTimestamp. stop quits the handler thread.
 */
package com.pririvia.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseSensorReader {

	public static final String CLASS_NAME = BaseSensorReader.class.getCanonicalName();
	
	protected int minIntervalMs;
    protected SensorManager sensorManager;
    protected Context context;
    private Sensor sensor;
    private Handler handler;
    protected SensorListener listener;
    protected long lastDeliveredNanos;
    protected long firstEventNanos;
    protected long baseUptimeMillis;
    protected long bootOffset;
    protected long timeOffset;
    protected boolean batchingSupported;

    public static interface SensorListener {
        public void onValues(float[] values, long timestamp);
        public void onStop();
    }
    public static class SensorSample {
    	long timestamp;
    	float[] values;

    	public SensorSample(long timestamp, float[] values) {
    		this.timestamp = timestamp;
    		this.values = values;
    	}
    } 
    
	/**
	 * Keeps every delivered value array with at least three elements, storing the array reference
	 * itself rather than a copy; getSamples returns the live list.
	 */
	public static class RecordingListener implements SensorListener {

		private String name;
		private LinkedList<SensorSample> samples;
		
		public RecordingListener(String name) {
			this.name = name;
			this.samples = new LinkedList<BaseSensorReader.SensorSample>();
		}
		
		@Override
		public void onValues(float[] values, long timestamp) {
			if (values != null && values.length >= 3) {
				samples.add(new SensorSample(timestamp, values));
			}
		}
		
		@Override
		public void onStop() {
		}
		
		public LinkedList<SensorSample> getSamples() {
			return samples;
		}
		
		public String getName() {
			return name;
		}
	}

    public BaseSensorReader(Context context, long timeOffset,
			long bootOffset, float frequency, SensorListener listener) {
        this.context = context;
        this.listener = listener;
        // Frequency in Hz becomes whole milliseconds by truncation: 50 Hz gives 20 ms, 30 Hz gives
        // 33 ms, and above 1000 Hz gives 0, letting every event through.
        this.minIntervalMs = (int) (1000.0f / frequency);
        this.bootOffset = bootOffset;
        this.timeOffset = timeOffset;
    }

    protected void registerSensor(int type, SensorEventListener eventListener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);	
        List<Sensor> sensorList = sensorManager.getSensorList(type);
        // Only the first sensor of the type is used; with none, nothing is registered and no
        // handler thread starts.
        sensor = sensorList.size() == 0 ? null : sensorList.get(0);
        if(sensor!=null){
        	int samplingPeriodUs = SensorManager.SENSOR_DELAY_FASTEST;
	        batchingSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;		
	        // The thread starts before registration so the handler passed to registerListener
	        // already has a running looper.
	        startHandlerThread();
	        if(batchingSupported) {
	            // From API 9 on, registerListener takes the rate in microseconds, so 20 ms becomes
	            // 20000. Otherwise SENSOR_DELAY_FASTEST stays.
	            samplingPeriodUs = minIntervalMs * 1000;
	        }
	        sensorManager.registerListener(eventListener, sensor, samplingPeriodUs, handler);
        }
    }

    protected void deliverValues(float[] values, long nanos) {
        // The gap is truncated to whole ms, so with a 20 ms interval a 19.9 ms gap is dropped and
        // 20.0 ms passes.
        if(listener != null && (nanos-lastDeliveredNanos)/1000000L>=minIntervalMs){
            listener.onValues(values, toElapsedTimestamp(nanos));
            lastDeliveredNanos = nanos;
        }
    }

    protected float[] copyValues(float[] values) {
        float[] vals = new float[values.length];
        System.arraycopy(values, 0, vals, 0, values.length);
        return vals;
    }

    protected void startHandlerThread() {
    	HandlerThread handlerThread = new HandlerThread("SensorReader",Process.THREAD_PRIORITY_BACKGROUND);
    	handlerThread.start();
    	this.handler = new Handler(handlerThread.getLooper());
    }
	
	// Converts an event timestamp in nanoseconds to milliseconds on the uptime clock, anchored at the first event.
	protected long toElapsedTimestamp(long eventTimestamp) {
        // firstEventNanos of 0 means no anchor yet. Example: first event with uptime 10,000 ms and
        // bootOffset 200 anchors at 9,800; an event 20 ms later returns 9,820 plus timeOffset.
        // Earlier events clamp to the anchor.
        if(firstEventNanos == 0) {
            firstEventNanos = eventTimestamp;
            baseUptimeMillis = SystemClock.uptimeMillis() - bootOffset;
        }
        long rel = (eventTimestamp - firstEventNanos)/1000000L;
        if(rel<0) {
            rel = 0;
        }
        return baseUptimeMillis + rel + timeOffset;
    }

	public void stop() {
		if(this.handler!=null) {
			Looper looper = this.handler.getLooper();
			looper.quit();
			this.handler = null;
		}
	}
	
	/**
	 * Converts m/s² to multiples of standard gravity, so 9.80665 becomes 1.0.
	 */
	protected float toG(float v) {
		return v / SensorManager.GRAVITY_EARTH;
	}
}
