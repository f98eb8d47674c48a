/*
 * Holds one recorded trip: times, distance, scores, route locations, events grouped by type,
 * addresses and a feedback tip, with short Gson names on each instance field. The public
 * constructor fixes the time span and derives the date and time strings. Later, updateElapsed and
 * updateDistance adjust duration, start time and distance, and setScores or recordScores attach
 * scores. Start and end locations fall back lazily to the first and last entries of locations, and
 * geocodeLocations sends the chosen start point and the end point to GeocodingService, keyed by
 * referenceTime.
 */
package com.pririvia.v3.model;

import android.content.Context;
import android.location.Address;

import com.pririvia.app.AppManager;
import com.pririvia.app.TipSelector;
import com.pririvia.core.common.GeocodingService;
import com.pririvia.v3.model.event.BaseTripEvent;
import com.google.gson.annotations.SerializedName;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class BaseTripData {
    // trip type or role.
    public enum UserRole {
        driver,
        bus,
        train,
        taxi,
        airplain,
        other_vehicle,
        bicycle,
        boat,
        passenger
    }

    /**
     * Maps a role to its stored integer code. The codes are not the enum ordinals: boat is
     * declared eighth (ordinal 7) but gets code 5, and other_vehicle gets 15.
     */
    public static int roleToCode(UserRole role) {
        // internal code values
        int iRole;
        switch (role) {
            case driver:
                iRole = 0;
                break;
            case bus:
                iRole = 1;
                break;
            case train:
                iRole = 2;
                break;
            case taxi:
                iRole = 3;
                break;
            case airplain:
                iRole = 4;
                break;
            case boat:
                iRole = 5;
                break;
            case bicycle:
                iRole = 6;
                break;
            case passenger:
                iRole = 7;
                break;
            case other_vehicle:
                iRole = 15;
                break;
            default:
                iRole = 0;
                break;
        }
        return iRole;
    }

    /**
     * Inverse of roleToCode; an unknown code such as 8 leaves role unchanged.
     */
    public void setRoleFromCode(int iRole) {
        switch (iRole) {
            case 0:
                //driver
                role = BaseTripData.UserRole.driver;
                break;
            case 1:
                role = BaseTripData.UserRole.bus;
                break;
            case 2:
                role = BaseTripData.UserRole.train;
                break;
            case 3:
                role = BaseTripData.UserRole.taxi;
                break;
            case 4:
                role = BaseTripData.UserRole.airplain;
                break;
            case 5:
                role = BaseTripData.UserRole.boat;
                break;
            case 6:
                role = BaseTripData.UserRole.bicycle;
                break;
            case 7:
                role = BaseTripData.UserRole.passenger;
                break;
            case 15:
                role = BaseTripData.UserRole.other_vehicle;
                break;

            default:
                break;
        }
    }

    public enum ScoreIndices {
        acceleration,
        braking,
        cornering,
        speeding,
        gas,
        lowspeed,
        distracted
    }

    /**
     * Equals 7, the number of ScoreIndices, which is the exact array length setScores requires.
     */
    public static final int scoreCount = ScoreIndices.values().length;

    /**
     * date and timeText are derived from startTime by updateDateStrings, so they must be rebuilt
     * whenever startTime changes.
     */
    @SerializedName("da")
    protected String date;
    @SerializedName("staa")
    protected Address startAddress;
    @SerializedName("enaa")
    protected Address endAddress;
    @SerializedName("fda")
    protected String timeText;
    @SerializedName("dur")
    protected int duration;
    @SerializedName("stt")
    protected long startTime;
    /**
     * Set to the constructor's tsStart and not changed afterwards, unlike startTime, which
     * updateElapsed recomputes; geocoding requests are keyed on this value.
     */
    @SerializedName("tdt")
    protected long referenceTime;
    @SerializedName("et")
    protected long endTime;
    /**
     * Holds the last value passed to updateDistance, whereas distanceMiles accumulates across
     * every call.
     */
    @SerializedName("cdi")
    protected float distanceMeters;
    @SerializedName("cdu")
    protected long elapsedSeconds;
    @SerializedName("ms")
    protected int total;
    @SerializedName("ss")
    protected int[] scores;
    @SerializedName("sptr")
    protected int speedThreshold;
    @SerializedName("di")
    protected double distanceMiles;
    @SerializedName("tdl")
    protected DrvLocation startLocation;
    @SerializedName("enl")
    protected DrvLocation endLocation;
    @SerializedName("pte")
    protected DrvLocation pickupLocation;
    @SerializedName("lc")
    protected ArrayList<DrvLocation> locations;
    @SerializedName("sps")
    protected double[] speedSamples;
    @SerializedName("co")
    protected ArrayList<LatLng> coordinates;
    /**
     * Maps each type code to the events of that type, filled by addEvents.
     */
    @SerializedName("evs")
    protected HashMap<Integer, ArrayList<TripEvent>> eventsByType;
    @SerializedName("tip")
    protected TripHint hint;
    @SerializedName("isr")
    protected boolean recorded;

    @SerializedName("flu")
    private boolean flagged;

    @SerializedName("rea")
    private String reason = "";

    @SerializedName("cof")
    protected boolean completed = false;
    @SerializedName("ro")
    protected UserRole role;
    @SerializedName("eres")
    private int resolution;

    /**
     * Both flags are 1 after the public constructor runs; markEndResolved and markStartResolved
     * set them to 2.
     */
    @SerializedName("enaaf")
    protected int endFlag;
    @SerializedName("staaf")
    protected int startFlag;


    /**
     * Gson can call a no-argument constructor, private or not, when building an instance from
     * JSON. This one sets only role, so eventsByType and the flags keep their defaults unless the
     * JSON supplies them.
     */
    private BaseTripData() {
        role = UserRole.driver;
    }

    public BaseTripData(long tsStart, long tsEnd, double distInMiles, DrvLocation pickUpLocation, int threshold, int explicitResolution) {
        this(tsStart, tsEnd, distInMiles, pickUpLocation, threshold);
        resolution = explicitResolution;
    }

    public BaseTripData(long tsStart, long tsEnd, double distInMiles, DrvLocation pickUpLocation, int threshold) {
        // The span is cast to int before clamping, so a zero or negative span becomes 1; e.g.
        // tsStart = tsEnd = 5000 gives a duration of 1.
        duration = (int) (tsEnd - tsStart);
        duration = Math.max(1, duration);

        this.startTime = tsStart;
        this.referenceTime = startTime;
        this.endTime = tsEnd;
        this.distanceMiles = distInMiles;
        this.pickupLocation = pickUpLocation;

        // prepare decorations
        updateDateStrings();

        recorded = false;
        eventsByType = new HashMap<>();
        speedThreshold = threshold;

        role = UserRole.driver;

        endFlag = 1;
        startFlag = 1;
    }

    public void applyMetadata(Map metadataMap) {

    }

    public void markStartResolved() {
        startFlag = 2;
    }

    public void markEndResolved() {
        endFlag = 2;
    }

    protected void updateDateStrings() {
        // Both formats use the device's default time zone, and Locale.US keeps the AM/PM marker in
        // English; e.g. a start at 14:05 local time gives timeText "02:05 PM".
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        Date date = new Date(startTime);
        this.date = dateFormat.format(date);

        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        this.timeText = timeFormat.format(date);
    }

    public void setScores(int total, int[] scores) {
        // The array length must be exactly scoreCount (7); a 6-element array throws "given score
        // count is 6, while required 7". The array is stored by reference, so later changes made
        // by the caller show through getScores.
        if (scores.length != scoreCount) {
            throw new IllegalArgumentException("given score count is " + scores.length + ", while required " + scoreCount);
        }

        for (int i = 0; i < scores.length; i++) {
        }

        this.total = total;
        this.scores = scores;
    }

    public void recordScores(int total, int[] scores, int acceleration, int braking) {
        // Scores are stored first so that an invalid array throws before any tip is picked. The
        // tip is chosen using the app-wide context held by AppManager.
        setScores(total, scores);
        hint = TipSelector.pickTip(AppManager.getInstance().getContext(), total, scores, acceleration, braking);
    }

    public TripHint getHint() {
        return hint;
    }

    public UserRole getRole() {
        // A null role reads as driver.
        if (role == null)
            return UserRole.driver;
        return role;
    }

    public void addEvents(LinkedList<BaseTripEvent> events) {
        ArrayList<TripEvent> eventList;
        // Null entries are skipped. Each event is converted and appended to the list for its type,
        // and the list is created on first use, so input order is kept within each type.
        // eventsByType must be non-null, which the public constructors ensure.
        for (BaseTripEvent event : events) {
            if (event == null) {
                continue;
            }

            TripEvent obj = event.toTripEvent();
            eventList = eventsByType.get(obj.getType());
            if (eventList == null) {
                eventList = new ArrayList<>();
                eventsByType.put(obj.getType(), eventList);
            }
            eventList.add(obj);
        }
    }

    public double getDistanceMiles() {
        return distanceMiles;
    }

    public void setStartLocation(DrvLocation start) {
        startLocation = start;
    }

    public DrvLocation getStartLocation() {
        DrvLocation retLoc = startLocation;
        // Falls back to the first recorded location and caches it in startLocation, so later
        // changes to locations don't change the answer.
        if (retLoc == null && locations != null && locations.size() > 0) {
            retLoc = locations.get(0);
            this.startLocation = retLoc;
        }

        return retLoc;
    }

    public DrvLocation getEndLocation() {
        DrvLocation retLoc = endLocation;
        // Same lazy, cached fallback, using the last recorded location.
        if (retLoc == null && locations != null && locations.size() > 0) {
            retLoc = locations.get(locations.size() - 1);
            this.endLocation = retLoc;
        }

        return retLoc;
    }

    public long getReferenceTime() {
        return referenceTime;
    }

    public void updateElapsed(long elapsed) {
        // duration grows by elapsed * 1000, and startTime is moved back from endTime by the new
        // duration. For example, duration 5000, endTime 20000 and elapsed 3 give duration 8000 and
        // startTime 12000; the date strings are then rebuilt.
        elapsedSeconds = elapsed;
        duration += (elapsedSeconds * 1000);

        long e = endTime;
        startTime = e - duration;
        updateDateStrings();
    }

    public void updateDistance(float distanceMeters) {
        this.distanceMeters = distanceMeters;
        // Converts metres to miles and adds the result to the running total; e.g. passing 1609.34
        // adds 1.0 mile.
        distanceMiles += distanceMeters / 1609.34f;
    }

    public DrvLocation getPickupLocation() {
        // Falls back to the startLocation field directly, not to getStartLocation, so no lookup
        // into locations happens here.
        return (this.pickupLocation == null) ? startLocation : this.pickupLocation;
    }

    public void setCoordinates(ArrayList<LatLng> coordinates) {
        this.coordinates = coordinates;
    }

    public int getDuration() {
        return this.duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public int getTotal() {
        return this.total;
    }

    public int[] getScores() {
        return this.scores;
    }

    public HashMap<Integer, ArrayList<com.pririvia.v3.model.TripEvent>> getEventsByType() {
        return eventsByType;
    }

    public void setLocations(ArrayList<DrvLocation> locations) {
        this.locations = locations;
        if (locations != null && locations.size() > 0) {
            // Sets endLocation eagerly to the last entry but leaves startLocation for
            // getStartLocation to fill lazily.
            endLocation = locations.get(locations.size() - 1);
        }
    }

    public void setSpeedSamples(double[] samples) {
        speedSamples = samples;
    }

    public ArrayList<DrvLocation> getLocations() {
        return locations;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setStartAddress(Address startAddress) {
        this.startAddress = startAddress;
    }

    public void setEndAddress(Address endAddress) {
        this.endAddress = endAddress;
    }

    public void geocodeLocations(Context context) {
        // Any exception, such as one caused by a null location from chooseLocation or
        // getEndLocation, is printed and swallowed. If the start request throws, the end request
        // is skipped.
        try {
            DrvLocation start = chooseLocation();

            // Both requests use referenceTime as their key, with true marking the start point and
            // false the end point.
            GeocodingService.enqueueGeocode(referenceTime, start.toLatLng(), true, context);
            GeocodingService.enqueueGeocode(referenceTime, getEndLocation().toLatLng(), false, context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Uses the pickup location only for trips with a known distance below 7000 m
    private DrvLocation chooseLocation() {
        DrvLocation start;
        start = this.getPickupLocation();
        if (start == null){
            return this.getStartLocation();
        }

        // A distanceMeters of 0 means updateDistance was never called or reported nothing, so the
        // start location is used. For example, 3000 keeps the pickup location, while 7000 switches
        // to the start location.
        if (distanceMeters == 0){
            return this.getStartLocation();
        }

        if (distanceMeters >= 7000){
            start = this.getStartLocation();
        }

        return start;
    }
}
