/*
 * Extends the base event with a length in milliseconds, an end location and a magnitude. The
 * constructor passes the magnitude argument into the base speed too, so both hold the same number.
 * toJson emits nine elements: label, time, severity, magnitude, seconds, then start and end
 * latitude and longitude. toTripEvent extends the base conversion.
 */
package com.pririvia.v3.model.event;

import com.pririvia.coord.SystemUtils;
import com.pririvia.v3.model.DrvLocation;
import com.pririvia.v3.model.TripEvent;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class DurationEvent extends BaseTripEvent {
	protected long duration;
	protected double magnitude;
	protected DrvLocation endLocation;
	
	public DurationEvent(int _type, long _timestamp, int sev, DrvLocation loc, double _mag, 
			long _duration, DrvLocation _endLoc) {
		// The base constructor takes location before the value and severity last, which is a
		// different argument order from this constructor.
		super(_type, _timestamp, loc, _mag, sev);
		duration = _duration;
		magnitude = _mag;
		endLocation = _endLoc;
	}
	
	public long getDuration() {
		return duration;
	}
	
	@Override
	public JSONArray toJson() {
		JSONArray outJson;
		try {
			JSONArray duration_event = new JSONArray();
			duration_event.put(typeName());			
			duration_event.put(dateFormat.format(new Date(timestamp)));
			duration_event.put(severity);
			duration_event.put( SystemUtils.truncateTo2Decimals(magnitude) );
			// Seconds are rounded: 1499 ms gives 1 and 1500 ms gives 2.
			duration_event.put( Math.round(duration / 1000f) );
			duration_event.put( SystemUtils.truncateTo6Decimals(location.getLatitude()) );
			duration_event.put( SystemUtils.truncateTo6Decimals(location.getLongitude()) );
			duration_event.put( SystemUtils.truncateTo6Decimals(endLocation.getLatitude()) );
			duration_event.put( SystemUtils.truncateTo6Decimals(endLocation.getLongitude()) );
			outJson = duration_event;			
		} catch (JSONException ex) {
			ex.printStackTrace();
			outJson = new JSONArray();
		}			
		return outJson;
	}
	
	@Override
	public TripEvent toTripEvent() {
		TripEvent te = super.toTripEvent();
		// Unlike toJson, this truncates: 1999 ms gives 1 second here, while toJson reports 2.
		te.setDuration((int)(duration / 1000f));
		te.setMagnitude( magnitude );
		// Speed is reset from magnitude, truncated toward zero, replacing the base value cast from
		// the same number.
		te.setSpeed((int)magnitude);
		return te;
	}
}
