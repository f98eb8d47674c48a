/*
 * Holds the fields shared by every trip event and turns them into a TripEvent. Subclasses add
 * their own fields and override toJson and toTripEvent, building on this class's TripEvent. The
 * base toJson returns an empty array.
 */
package com.pririvia.v3.model.event;

import com.pririvia.v3.model.DrvLocation;
import com.pririvia.v3.model.TripEvent;

import java.text.SimpleDateFormat;

import org.json.JSONArray;

public class BaseTripEvent {
	protected long timestamp;
	private int type;
	protected DrvLocation location;
	protected double speed;
	protected int severity;
	/**
	 * Shared by all instances and subclasses to write the event time as month-day-year, a comma,
	 * then 24-hour hours, minutes and seconds, in the default time zone.
	 */
	protected static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy,HH:mm:ss");
	
	public BaseTripEvent(int _type, long _timestamp, DrvLocation loc, double _speed, int sev) {
		type = _type;
		timestamp = _timestamp;
		location = loc;
		speed = _speed;
		severity = sev;		
	}
	
	/**
	 * Maps the type code to the label that subclasses write first in their JSON arrays; any code
	 * outside 1 to 7 gives "Unknown".
	 */
	protected String typeName() {
		String typeStr = "Unknown";
		switch(type) {
		case 1:
			typeStr = "Accel";
			break;
		case 2:
			typeStr = "Brake";
			break;
		case 5:
			typeStr = "Turn";
			break;
		case 3:
			typeStr = "Corner";
			break;
		case 4:
			typeStr = "ExSpeed";
			break;
		case 7:
			typeStr = "PhoneUsage";
			break;
		case 6:
			typeStr = "Call";
			break;
		}				
		return typeStr;
	}	

	public JSONArray toJson() {
		return new JSONArray();
	}
	
	public TripEvent toTripEvent() {
		// Packs the position as latitude, longitude and altitude, so location must be non-null
		// before this call.
		double[] latlngAlt = new double[] {location.getLatitude(), location.getLongitude(), location.getAltitude()};
		TripEvent te = new TripEvent(type);
		te.setTimestamp(timestamp);
		te.setLocation(latlngAlt);
		te.setSeverity(severity);
		// The cast drops the fraction, so 42.9 becomes 42; subclasses may overwrite this speed
		// after calling super.
		te.setSpeed((int)speed);
		return te;
	}
	
	/* Getters */
	public int getType() {
		return type;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public int getSeverity() {
		return severity;
	}
}
