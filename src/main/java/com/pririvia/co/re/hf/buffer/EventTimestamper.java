package com.pririvia.co.re.hf.buffer;

import android.os.SystemClock;

import com.pririvia.sensor.SensorClock;

public class EventTimestamper {
	private TimingState touchState = new TimingState();
	private TimingState timerState = new TimingState();
	private TimingState accelState = new TimingState();
	protected int minIntervalMs;
	
	/** Default constructor */
	public EventTimestamper() {}  
	
	public EventTimestamper(int minIntervalMs) {
		this.minIntervalMs = minIntervalMs;
	}

	public long accelTimestamp(long eventNanos) {
		long delta, tz;
		// A lastRaw of 0 marks the first event. An event stamped exactly 0 is therefore treated as
		// a new anchor.
		if (accelState.lastRaw == 0) {
			// first event sets time anchor
			accelState.offset = SystemClock.uptimeMillis() - SensorClock.getInstance().getUptimeMillis();
			tz = accelState.offset;
			accelState.lastEventTime = eventNanos; // remember absolute event time
		} else {
			delta = (eventNanos - accelState.lastEventTime) / 1000000;
			tz = Math.max(0, delta) + accelState.offset;
		}
		accelState.lastRaw = eventNanos;
		// The result is offset + elapsed time + wall clock. A return of 0 from the other methods
		// means the event was dropped.
		return tz + SensorClock.getInstance().getWallTimeMillis();
	}


	public long touchTimestamp(long eventNanos) {
		long delta, tz;
		if (touchState.lastRaw == 0) {
			// first event sets time anchor
			touchState.offset = SystemClock.uptimeMillis() - SensorClock.getInstance().getUptimeMillis();
			tz = touchState.offset;
			touchState.lastSeen = eventNanos; // remember absolute event ns time
		} else {
			// A rejected touch leaves lastRaw unchanged, so the gap is measured from the last
			// accepted touch. With the default constructor minIntervalMs is 0, so only events
			// earlier than the previous one are dropped.
			long intervalMs = (eventNanos - touchState.lastRaw) / 1000000;
			if (intervalMs < minIntervalMs) {
				return 0; // ignore events too close together
			}
			// The elapsed time is in ms since the first event. For example, 2,500,000,000 ns after
			// the anchor gives 2500, and negative values clamp to 0.
			delta = (eventNanos - touchState.lastSeen) / 1000000;
			tz = Math.max(0, delta) + touchState.offset;
		}
		touchState.lastRaw = eventNanos;
		return tz + SensorClock.getInstance().getWallTimeMillis();
	}

	public long timerTimestamp(long eventNanos) {
		long delta, tz;
		if (timerState.lastRaw == 0) {
			// first event sets time anchor
			timerState.offset = SystemClock.uptimeMillis() - SensorClock.getInstance().getUptimeMillis();
			tz = timerState.offset;
			timerState.lastSeen = eventNanos; // remember absolute event ns time
		} else {
			long intervalMs = (eventNanos - timerState.lastRaw) / 1000000;
			if (intervalMs < minIntervalMs) { 
				// As with touches, a rejected timer event leaves lastRaw unchanged, so a steady
				// stream spaced closer than minIntervalMs is thinned to one event per minIntervalMs.
				return 0; // ignore events too close together
			}			
			delta = (eventNanos - timerState.lastSeen) / 1000000;
			tz = Math.max(0, delta) + timerState.offset;
		}
		timerState.lastRaw = eventNanos;
		return tz + SensorClock.getInstance().getWallTimeMillis();
	}

	private class TimingState {
		private long lastRaw;
		private long lastSeen;
		private long lastEventTime;
		private long offset;
	}
}
