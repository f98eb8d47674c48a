/*
 * Records a momentary event whose type code comes from the caller, with a magnitude and an
 * acceleration value. Unlike the duration events it has no end location. toJson writes altitude as
 * the last of nine elements. toTripEvent adds the magnitude to the base conversion.
 */
package com.pririvia.v3.model.event;

import com.pririvia.coord.SystemUtils;
import com.pririvia.v3.model.DrvLocation;
import com.pririvia.v3.model.TripEvent;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class ForceEvent extends BaseTripEvent {
	private double magnitude;
	private float accelValue;
	
	public ForceEvent(int _type, long _timestamp, int sev, DrvLocation loc, double _speed, 
			double _magnitude, float _accelValue) {
		// Speed and magnitude stay separate here, unlike DurationEvent, which passes one value
		// into both.
		super(_type, _timestamp, loc, _speed, sev);
		magnitude = _magnitude;		
		accelValue = _accelValue;
	}
	
	@Override
	public JSONArray toJson() {
		JSONArray outJson;
		try {
			JSONArray converted = new JSONArray();
			converted.put(typeName());			
			converted.put(dateFormat.format(new Date(timestamp)));
			converted.put(severity);
			converted.put( SystemUtils.truncateTo2Decimals(magnitude) );
			converted.put( (int)(speed) );
			// Written as the raw float, while the other numbers are truncated or cast.
			converted.put( accelValue );
			converted.put( SystemUtils.truncateTo6Decimals(location.getLatitude()) );
			converted.put( SystemUtils.truncateTo6Decimals(location.getLongitude()) );
			converted.put( SystemUtils.truncateTo6Decimals(location.getAltitude()) );			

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
		// Speed keeps the base cast of the real speed, because this class holds its magnitude
		// separately.
		te.setMagnitude( magnitude );
		return te;
	}
}
