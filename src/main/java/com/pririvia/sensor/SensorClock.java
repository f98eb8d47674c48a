/*
 * Keeps one paired snapshot of uptime and wall-clock milliseconds, taken together by update; both
 * read 0 until then.
 */
package com.pririvia.sensor;

import android.os.SystemClock;

public class SensorClock {

	private long wallTimeMillis;
	private long uptimeMillis;
	
	private static SensorClock instance;
	
	public static synchronized SensorClock getInstance() {
		if (instance == null) {
			instance = new SensorClock();
		}
		
		return instance;
	}
	
	public SensorClock() {
		this.uptimeMillis = 0;
		this.wallTimeMillis = 0;
	}
	
	public void update() {
		this.uptimeMillis = SystemClock.uptimeMillis();
		this.wallTimeMillis = System.currentTimeMillis();
	}
	
	public long getUptimeMillis() {
		return this.uptimeMillis;
	}
	
	public long getWallTimeMillis() {
		return this.wallTimeMillis;
	}
	
	/**
	 * Clears only the shared instance so the next getInstance builds a new one; references already
	 * obtained keep their values.
	 */
	public void reset() {
		instance = null;
	}
}
