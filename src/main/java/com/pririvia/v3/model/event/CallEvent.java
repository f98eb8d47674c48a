/*
 * Describes a phone call with type code 6, adding a call type and a direction to the duration
 * fields. toJson writes a fixed eleven-element array with the literal "Call" label. toTripEvent
 * rebuilds speed and duration from the parent's values with rounding.
 */
package com.pririvia.v3.model.event;

import com.pririvia.coord.SystemUtils;
import com.pririvia.v3.model.DrvLocation;
import com.pririvia.v3.model.TripEvent;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class CallEvent extends DurationEvent {
	private int direction;
	private int callType;
	
	public CallEvent(long _timestamp, int sev, DrvLocation loc, double _speed, long _duration, int dir, int callT, DrvLocation _endLoc) {
		// The speed argument is passed as the parent's magnitude, so it becomes both the base
		// speed and magnitude.
		super(6, _timestamp, sev, loc, _speed, _duration, _endLoc);
		direction = dir;
		callType = callT;
	}
	
	@Override
	public JSONArray toJson() {
		JSONArray outJson;
		try {
			JSONArray callUsage = new JSONArray();
			callUsage.put("Call");			
			callUsage.put(dateFormat.format(new Date(timestamp)));
			callUsage.put(severity);
			callUsage.put(callType);
			callUsage.put(direction);
			// magnitude holds the speed given to the constructor, written here rounded to a whole
			// number.
			callUsage.put( Math.round(magnitude) );
			callUsage.put( Math.round(duration / 1000f) );
			callUsage.put( SystemUtils.truncateTo6Decimals(location.getLatitude()) );
			callUsage.put( SystemUtils.truncateTo6Decimals(location.getLongitude()) );
			callUsage.put( SystemUtils.truncateTo6Decimals(endLocation.getLatitude()) );
			callUsage.put( SystemUtils.truncateTo6Decimals(endLocation.getLongitude()) );			
			
			outJson = callUsage;			
		} catch (JSONException ex) {
			ex.printStackTrace();
			outJson = new JSONArray();
		}			
		return outJson;
	}
	
	@Override
	public TripEvent toTripEvent() {
		TripEvent te = super.toTripEvent();
		// Duration is in milliseconds: for 2500 the parent stored 2 by truncation, and this rounds
		// it to 3 seconds.
		te.setDuration( Math.round(duration / 1000f) );
		// Magnitude is cleared, and speed is taken from the rounded magnitude instead of the
		// parent's truncated value, so 42.6 gives 43 rather than 42.
		te.setMagnitude(0d);
		te.setSpeed((int)Math.round(magnitude));
		return te;
	}	
}
