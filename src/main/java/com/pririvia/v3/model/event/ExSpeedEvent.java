/*
 * Records a stretch of excess speed with type code 4, adding the excess amount to the duration
 * fields. toJson writes ten elements, with excess and speed as truncated integers ahead of the
 * rounded seconds and the start and end coordinates. toTripEvent zeroes the magnitude and replaces
 * the parent's truncated speed and duration with rounded ones.
 */
package com.pririvia.v3.model.event;

import com.pririvia.coord.SystemUtils;
import com.pririvia.v3.model.DrvLocation;
import com.pririvia.v3.model.TripEvent;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class ExSpeedEvent extends DurationEvent {
	private float excess;
	
	public ExSpeedEvent(long _timestamp, int sev, DrvLocation loc, double _speed, long _duration,
			float _excess, DrvLocation _endLoc) {
		super(4, _timestamp, sev, loc, _speed, _duration, _endLoc);
		excess = _excess;
	}
	
	@Override
	public JSONArray toJson() {
		JSONArray outJson;
		try {
			JSONArray converted = new JSONArray();
			converted.put(typeName());			
			converted.put(dateFormat.format(new Date(timestamp)));
			converted.put(severity);
			// The float-to-int cast truncates toward zero, so 12.8 becomes 12.
			converted.put((int)(excess) );
			// magnitude holds the speed argument, truncated here, while toTripEvent rounds the
			// same value.
			converted.put((int)magnitude);
			converted.put( Math.round(duration / 1000f) );
			converted.put( SystemUtils.truncateTo6Decimals(location.getLatitude()) );
			converted.put( SystemUtils.truncateTo6Decimals(location.getLongitude()) );
			converted.put( SystemUtils.truncateTo6Decimals(endLocation.getLatitude()) );
			converted.put( SystemUtils.truncateTo6Decimals(endLocation.getLongitude()) );			
			outJson = converted;			
		} catch (JSONException ex) {
			ex.printStackTrace();
			outJson = new JSONArray();
		}			
		return outJson;
	}
	
	@Override
	public TripEvent toTripEvent() {
		TripEvent te = super.toTripEvent();
		// For 2500 ms the parent stored 2 seconds, and rounding here makes it 3.
		te.setDuration( Math.round(duration / 1000f) );
		te.setMagnitude(0d);
		te.setSpeed((int)Math.round(magnitude));
		return te;
	}
}
