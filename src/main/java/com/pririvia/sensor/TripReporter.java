/*
 * Assembles the report for one driving trip: events, coordinates and report fields build up while
 * a session is active, and endTrip turns them into a BaseTripData, a nested report map and an
 * uploaded JSON file. startSession resets the collections and seeds reportData only while the
 * static sessionActive flag is false, so it must run before endTrip, which reads startDate.
 * endTrip removes duplicate events and builds a ScreenStats in buildScoreSet. It hands that to
 * buildTripData, which thins the recorded track through collectLocations and isInEvent, and
 * fillReport then adds summary and debug sections before the flag is cleared and the report is
 * recorded and uploaded. cancelTrip ends a session without a report and sends a local broadcast.
 * The add*Event methods append to events whether or not a session is active.
 */
package com.pririvia.sensor;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;

import com.pririvia.io.network.files.FileUploadManager;
import com.pririvia.app.AppManager;
import com.pririvia.app.DeviceInfo;
import com.pririvia.coord.SystemUtils;
import com.pririvia.core.common.SpeedLimitService;
import com.pririvia.co.de.eng.EngineData;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.co.re.accel.ScreenStats;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;
import com.pririvia.v3.model.event.BaseTripEvent;
import com.pririvia.v3.model.event.CallEvent;
import com.pririvia.v3.model.event.DurationEvent;
import com.pririvia.v3.model.event.ExSpeedEvent;
import com.pririvia.v3.model.event.ForceEvent;

import json.map.JsonHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class TripReporter {

    public static final String TAG = TripReporter.class.getCanonicalName();
    /**
     * Static, so one flag is shared by every instance. startSession sets it, and endTrip (after
     * fillReport) and cancelTrip clear it; addCoordinates, fillReport and endTrip do nothing while
     * it is false.
     */
    static boolean sessionActive = false;
    /**
     * startDate comes from the caller's startTime in startSession and endDate from the recorder
     * state in endTrip; fillReport takes their difference as its second span.
     */
    Date startDate = null, endDate = null;
    float distanceMeters = 0;
    /**
     * fileName stays null unless startSession ran on a logged-in device, where it becomes
     * "session_" plus the current millis plus ".txt"; endTrip passes it to recordTrip and to the
     * upload.
     */
    String startLabel = "", fileName = "";
    boolean enabled = true;
    /**
     * kmToMiles converts kilometres to miles in buildTripData, e.g. 10000 m / 1000 * 0.621 = 6.21
     * miles.
     */
    float kmToMiles = 0.621f, unitFactor = kmToMiles, feetPerMeter = 3.28f;
    /**
     * startSession zeroes the first five counters for a new session, and decrementCounters lowers
     * pendingCount and one of the type counters without ever going below zero.
     */
    int pendingCount = 0, secondaryCount = 0, tertiaryCount = 0, primaryCount = 0, speedThreshold = 0, rawCount = 0;
    long lastTimestamp = 0;

    float peakValue = 0;
    long lastEventTime = 0;
    int bufferSize = 200;
    int spareCount = 0;

    /**
     * Insertion-ordered map that startSession seeds, buildTripData, fillReport and endTrip extend,
     * and endTrip finally serialises with JsonHelper.
     */
    Map<String, Object> reportData = new LinkedHashMap<>();
    /**
     * Appended to by the add*Event methods and cleaned by removeDuplicates. isInEvent and
     * collectLocations read it, buildTripData hands it to the trip data, and endTrip writes it as
     * JSON under "events".
     */
    LinkedList<BaseTripEvent> events = new LinkedList<>();
    /**
     * These three lists and timestamps are cleared on each new session; addCoordinates appends
     * latitude, longitude, altitude triples to coordinateStrings.
     */
    LinkedList<String> locationStrings = new LinkedList<>();
    LinkedList<String> coordinateStrings = new LinkedList<>();
    LinkedList<Long> timestamps = new LinkedList<>();
    /**
     * Filled by fillReport with GPS accuracy figures and Bluetooth scan data, then stored whole
     * under the "Debug" key.
     */
    Map debugData = new LinkedHashMap(); // debug data

    /**
     * Set by fillReport from the trip's distance in miles.
     */
    public float miles;
    private Object lock = new Object();
    /**
     * Captured once at construction from AppManager and used only to get the LocalBroadcastManager
     * in broadcastInvalidated.
     */
    private Context context = AppManager.getInstance().getContext();
    public boolean saveRequested = false;

    private boolean pendingFlag = false;

    /**
     * fileName starts null, so getFileName returns null until startSession runs while logged in.
     */
    public TripReporter() {

        fileName = null;
    }

    public String getFileName() {
        return fileName;
    }

    public void clearFileName(){
        fileName = null;
    }

    /**
     * The file name is regenerated on every call made while logged in, even when a session is
     * already active. The reset and seeding below happen only when no session is active, so a
     * second call keeps the current events, counters and startDate.
     */
    public void startSession(long startTime, boolean fakeTrip) {

        // generate filename consisting of session timestamp
        if (DeviceInfo.isLoggedIn()) {
            long timeStamp = System.currentTimeMillis();
            fileName = "session_" + timeStamp + ".txt";
        }

        if (!sessionActive) {
            pendingCount = 0;
            secondaryCount = 0;
            tertiaryCount = 0;
            primaryCount = 0;
            speedThreshold = 0;
            reportData.clear();
            events.clear();
            locationStrings.clear();
            coordinateStrings.clear();
            debugData.clear();
            timestamps.clear();

            // format_ver takes the session's name and testing takes the session's mode.
            String formatVersion = AppManager.getInstance().getState().getSession().getName();
            int testingFlag = AppManager.getInstance().getState().getSession().getMode();
            reportData.put("format_ver", formatVersion);
            reportData.put("testing", testingFlag);
            Map phoneData = DeviceInfo.buildParamMap();
            reportData.put("phoneData", phoneData);
            JSONObject driverData = AppManager.getInstance().getState().getSession().toJson();
            // The "driverData" key is left out entirely when the session gives no JSON.
            if (driverData != null)
                reportData.put("driverData", driverData);

            // Stored as 1 or 0, not as a boolean.
            reportData.put("fake_trip", fakeTrip ? 1 : 0);

            sessionActive = true;
            startDate = new Date(startTime);
            // Android's DateFormat "kk" gives hours 1 to 24, unlike the "HH" pattern that
            // buildTripData uses for the report timestamps.
            startLabel = DateFormat.format("MM-dd-yyyy,kk:mm", startDate).toString();
        }

    }

    /**
     * Parameters arrive as longitude, latitude, altitude but are stored as latitude, longitude,
     * altitude. A point where either coordinate is exactly zero is dropped, as is any point
     * received while no session is active.
     */
    void addCoordinates(double longitude, double latitude, double altitude) {

        if (longitude == 0 || latitude == 0)
            return;

        if (sessionActive) {

            try {
                // Each value is truncated to six decimals and then narrowed to float. A float
                // keeps only about seven significant digits, so a longitude such as 122.419416 may
                // print with different final digits.
                float lon = (float) SystemUtils.truncateTo6Decimals(longitude);
                float lat = (float) SystemUtils.truncateTo6Decimals(latitude);
                float alt = (float) SystemUtils.truncateTo6Decimals(altitude);

                coordinateStrings.add(String.valueOf(lat));
                coordinateStrings.add(String.valueOf(lon));
                coordinateStrings.add(String.valueOf(alt));

            } catch (Exception exc) {
                exc.printStackTrace();
            }

        }

    }

    /**
     * Scores outside 0 to 100 are logged as invalid_score together with the score and its slot,
     * then replaced with 100. For example, -5 becomes 100, while 0 and 100 pass through unchanged.
     */
    private int validateScore(int score, int type) {
        if (score < 0 || score > 100) {
            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.invalid_score, "score = " + score + " type = " + type);
            score = 100;
        }

        return score;
    }

    /**
     * Requires startDate and endDate to be set, which startSession and endTrip do before this
     * runs. Distance uses meters / 1000 * 0.621, so 16093 m gives about 9.99 miles.
     */
    private BaseTripData buildTripData(EngineData.Compensation compensation, TripRecorderState state, ScreenStats screenStats, boolean fakeTrip) {


        float tripMiles = state.getDistanceMeters() / 1000.0f * kmToMiles;
        int threshold_high = speedThreshold;
        LinkedList<LinkedList<Double>> coordinates = state.getPoints().getCoordinates();

        // The capacities are only a starting size; collectLocations fills locations and speeds in
        // parallel, one speed per kept point.
        ArrayList<DrvLocation> locations = new ArrayList<DrvLocation>(coordinates.size() / 2);
        ArrayList<Double> speeds = new ArrayList<>(coordinates.size() / 2);

        collectLocations(state.getPoints(), locations, speeds);

        // Unboxes the kept speeds into a primitive array for setSpeedSamples, in the same order as
        // locations.
        double[] speedArray = new double[speeds.size()];
        int index = 0;
        for (double speed : speeds) {
            speedArray[index++] = speed;
        }

        // Each slot is indexed by the ScoreIndices ordinal, and each value passes through
        // validateScore with that ordinal as its type, so every stored score lies between 0 and
        // 100.
        int[] scores = new int[7];
        scores[BaseTripData.ScoreIndices.speeding.ordinal()] = validateScore(screenStats.highBlended(), BaseTripData.ScoreIndices.speeding.ordinal());
        scores[BaseTripData.ScoreIndices.cornering.ordinal()] = validateScore(screenStats.lowBlended(), BaseTripData.ScoreIndices.cornering.ordinal());
        scores[BaseTripData.ScoreIndices.braking.ordinal()] = validateScore(screenStats.screenOffBlended(), BaseTripData.ScoreIndices.braking.ordinal());
        scores[BaseTripData.ScoreIndices.acceleration.ordinal()] = validateScore(screenStats.screenOnBlended(), BaseTripData.ScoreIndices.acceleration.ordinal());
        scores[BaseTripData.ScoreIndices.gas.ordinal()] = validateScore(screenStats.weightedScore(), BaseTripData.ScoreIndices.gas.ordinal());
        scores[BaseTripData.ScoreIndices.lowspeed.ordinal()] = validateScore(screenStats.offBlended(), BaseTripData.ScoreIndices.lowspeed.ordinal());
        scores[BaseTripData.ScoreIndices.distracted.ordinal()] = validateScore(screenStats.combinedScore(), BaseTripData.ScoreIndices.distracted.ordinal());

        // The overall score does not pass through validateScore, unlike the seven per-category
        // scores.
        int totalScore = screenStats.overallScore();

        // build the current trip data
        DrvLocation ll = state.getLastLocation();

        long startISO = startDate.getTime();
        long endISO = endDate.getTime();

        BaseTripData tripData = AppManager.getInstance().getState().getSession().createTripData(startISO, endISO, tripMiles, ll, state.getStatus());

        // A compensation marks the trip completed. Only when its distance is under 7000 (the unit
        // later divided by 1609.34 to get miles) does it also replace the start location, distance
        // and elapsed time. A fake trip without compensation is still marked completed.
        if (compensation != null) {
            tripData.setCompleted(true);
            if (compensation.getDistance() < 7000) {
                tripData.setStartLocation(compensation.getLocation());
                tripData.updateDistance((float) compensation.getDistance());
                tripData.updateElapsed(compensation.getDuration());
            }
        } else if (fakeTrip) {
            tripData.setCompleted(true);
        }

        int onScreenRatio = screenStats.onPercentOfTotal();

        tripData.recordScores(totalScore,
                scores,
                screenStats.offPercentOfTotal(),
                onScreenRatio);


        tripData.addEvents(events);

        // This runs after the compensation branch, so when any point was kept, the first kept
        // point replaces a compensation start location.
        if (locations.size() > 0) {
            tripData.setLocations(locations);
            tripData.setSpeedSamples(speedArray);

            tripData.setStartLocation(locations.get(0));
        }

        // Uses the default locale and 24-hour "HH", giving strings such as "03-02-2020,14:05:09"
        // from each millisecond timestamp below.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy,HH:mm:ss");

        reportData.put("transportationMode", state.getUserRoleValue());
        reportData.put("detectedTransportationMode", state.getExtras());
        reportData.put("walkingData", state.getTripActivity().getWalkingsJson());
        reportData.put("activityStats", state.getTripActivity().getConfidenceSummary());
        reportData.put("phoneUseReport", state.getTripJson());
        reportData.put("vehicleSessions", state.getTripActivity().getPeriods());
        reportData.put("startDT", sdf.format(new Date(tripData.getStartTime())));
        reportData.put("startDT_TS", tripData.getStartTime());
        reportData.put("endDT", sdf.format(new Date(tripData.getEndTime())));
        reportData.put("endDT_TS", tripData.getEndTime());
        reportData.put("detectionDT", sdf.format(new Date(tripData.getReferenceTime())));
        reportData.put("detectionDT_TS", tripData.getReferenceTime());

        // Fake trips report the start location as startLoc and other trips report the pickup
        // location; detectionLoc is always the start location.
        if (fakeTrip) {
            reportData.put("startLoc", toCoordinates(tripData.getStartLocation()));
        } else {
            reportData.put("startLoc", toCoordinates(tripData.getPickupLocation()));
        }

        reportData.put("algoParamVersion", AppManager.getInstance().getState().getSettings().getAlgoVersion());
        reportData.put("detectionLoc", toCoordinates(tripData.getStartLocation()));
        reportData.put("endLoc", toCoordinates(tripData.getEndLocation()));

        reportData.put("end_trip_reason", state.getStatus());


        // The same under-7000 rule as above decides whether compensation values are reported. For
        // example, 5000 gives "3.11" miles (5000 / 1609.34 = 3.107). Otherwise all three keys get
        // the integer 0, so compensationDistanceMiles is a string in one case and a number in the
        // other.
        if (compensation != null && compensation.getDistance() < 7000) {
            reportData.put("compensationDistance", compensation.getDistance());
            reportData.put("compensationDuration", compensation.getDuration());
            reportData.put("compensationDistanceMiles", String.format(Locale.US, "%.2f", compensation.getDistance() / 1609.34f));
        } else {
            reportData.put("compensationDistance", 0);
            reportData.put("compensationDuration", 0);
            reportData.put("compensationDistanceMiles", 0);
        }

        return tripData;
    }

    /**
     * Builds a fresh ScreenStats from the state's measured totals and the app config's weights and
     * histograms. It then calls the percentile, blended and score methods in a fixed order before
     * returning it.
     */
    private ScreenStats buildScoreSet(TripRecorderState state) {

        ScreenStats screenStats = new ScreenStats();
        screenStats.reset();
        // The scale is the moving distance in miles.
        screenStats.setScale(state.getMovingMiles());

        screenStats.setTotalDuration((long) state.getMovingSeconds());
        screenStats.setValueR(state.getSpeedingMiles());
        screenStats.setOnCountD((long) state.getLowSpeedSeconds());
        screenStats.setOnCountA(state.getAccelCount());
        screenStats.setOnCountB(state.getBrakeCount());
        screenStats.setOnCountC(state.getCornerCount());
        screenStats.setTotalCount(state.getTurnCount());
        screenStats.setOnTime(state.getHandledDrivingSeconds());
        screenStats.setOffTime(state.getHandledSeconds());
        screenStats.setPartialTime(state.getScreenOnSeconds());
        screenStats.setScore(state.getAppConfig().getScore());
        screenStats.setBlendRatio(state.getAppConfig().getBlendRatio());
        screenStats.setMixRatio(state.getAppConfig().getMixRatio());
        // Percentages become fractions here, e.g. 40 becomes 0.4.
        screenStats.setWeightHigh(state.getHighSpeedPercent() / 100f);
        screenStats.setWeightLow(state.getLowSpeedPercent() / 100f);

        screenStats.setWeightOnA(state.getAppConfig().getWeightOnA());
        screenStats.setWeightOnC(state.getAppConfig().getWeightOnC());
        screenStats.setWeightOnE(state.getAppConfig().getWeightOnE());
        screenStats.setWeightOffB(state.getAppConfig().getWeightOffB());
        screenStats.setWeightOffD(state.getAppConfig().getWeightOffD());
        screenStats.setWeightOnB(state.getAppConfig().getWeightOnB());
        screenStats.setWeightOnD(state.getAppConfig().getWeightOnD());
        screenStats.setWeightOffA(state.getAppConfig().getWeightOffA());
        screenStats.setWeightOffC(state.getAppConfig().getWeightOffC());
        screenStats.setWeightOffE(state.getAppConfig().getWeightOffE());
        screenStats.setWeightLowA(state.getAppConfig().getWeightLowA());
        screenStats.setWeightLowB(state.getAppConfig().getWeightLowB());
        screenStats.setWeightLowC(state.getAppConfig().getWeightLowC());
        screenStats.setWeightLowD(state.getAppConfig().getWeightLowD());
        screenStats.setWeightLowE(state.getAppConfig().getWeightLowE());

        // Each histogram is copied element by element into the matching ScreenStats slot. index is
        // reset before every copy so that each histogram starts at slot 0 and not after the
        // previous one's length.
        int index = 0;


        float[] recs = state.getAppConfig().getScreenOnHistA();
        for (float v : recs) {
            screenStats.setScreenOnHistA(index++, v);
        }
        index = 0;
        recs = state.getAppConfig().getScreenOffHistA();
        for (float v : recs) {
            screenStats.setScreenOffHistA(index++, v);
        }
        index = 0;

        recs = state.getAppConfig().getScreenOnHistB();
        for (float v : recs) {
            screenStats.setScreenOnHistB(index++, v);
        }
        index = 0;
        recs = state.getAppConfig().getScreenOffHistB();
        for (float v : recs) {
            screenStats.setScreenOffHistB(index++, v);
        }
        index = 0;

        recs = state.getAppConfig().getScreenOnHistC();
        for (float v : recs) {
            screenStats.setScreenOnHistC(index++, v);
        }
        index = 0;
        recs = state.getAppConfig().getScreenOffHistC();
        for (float v : recs) {
            screenStats.setScreenOffHistC(index++, v);
        }
        index = 0;

        recs = state.getAppConfig().getScreenOnHistD();
        for (float v : recs) {
            screenStats.setScreenOnHistD(index++, v);
        }
        index = 0;
        recs = state.getAppConfig().getScreenOffHistD();
        for (float v : recs) {
            screenStats.setScreenOffHistD(index++, v);
        }

        index = 0;

        recs = state.getAppConfig().getScreenOnHistE();
        for (float v : recs) {
            screenStats.setScreenOnHistE(index++, v);
        }
        index = 0;
        recs = state.getAppConfig().getScreenOffHistE();
        for (float v : recs) {
            screenStats.setScreenOffHistE(index++, v);
        }

        index = 0;

        recs = state.getAppConfig().getDurationHist();
        for (float v : recs) {
            screenStats.setDurationHist(index++, v);
        }
        index = 0;
        recs = state.getAppConfig().getTimeHist();
        for (float v : recs) {
            screenStats.setTimeHist(index++, v);
        }

        // The return values of these calls are discarded here; buildTripData later calls the
        // blended and score methods again on the returned object.
        screenStats.screenOnPercentileHigh();
        screenStats.screenOffPercentileHigh();
        screenStats.lowPercentileHigh();
        screenStats.highPercentileHigh();
        screenStats.offPercentileHigh();
        screenStats.screenOnPercentileLow();
        screenStats.screenOffPercentileLow();
        screenStats.lowPercentileLow();
        screenStats.highPercentileLow();
        screenStats.offPercentileLow();
        screenStats.screenOnBlended();
        screenStats.screenOffBlended();
        screenStats.lowBlended();
        screenStats.highBlended();
        screenStats.offBlended();
        screenStats.overallScore();
        screenStats.weightedScore();

        return screenStats;

    }

    /**
     * Values are ordered latitude, longitude, altitude, each truncated to six decimals. A null
     * location (a trip without any fix) gives an empty list.
     */
    private LinkedList<Double> toCoordinates(DrvLocation location) {
        LinkedList<Double> coordinates = new LinkedList();
        if (location == null)
            return coordinates;
        coordinates.add(SystemUtils.truncateTo6Decimals(location.getLatitude()));
        coordinates.add(SystemUtils.truncateTo6Decimals(location.getLongitude()));
        coordinates.add(SystemUtils.truncateTo6Decimals(location.getAltitude()));

        return coordinates;
    }

    /**
     * An event covers the timestamp when the timestamp falls inside the event's window, with both
     * ends inclusive. A DurationEvent spans its own duration and every other event spans 2000 ms,
     * so a force event at 10000 covers 10000 to 12000.
     */
    private boolean isInEvent(long timestamp) {

        if (events == null || events.isEmpty())
            return false;

        for (BaseTripEvent event : events)
            if (event instanceof DurationEvent) {
                DurationEvent durationEvent = (DurationEvent) event;
                if (timestamp >= durationEvent.getTimestamp() && timestamp <= (durationEvent.getTimestamp() + durationEvent.getDuration()))
                    return true;
            } else  // brief events
            if (timestamp >= event.getTimestamp() && timestamp <= (event.getTimestamp() + 2000))
                return true;

        return false;
    }
    
    /**
     * Thins the recorded track. A point is kept when it is the first, when its speed crosses the
     * high or low threshold, when its heading changes more than 15 degrees from the previous
     * point, when too long has passed since the last kept point, or when an event starts between
     * the previous point and this one. The stamps, headings and speeds lists must be at least as
     * long as the coordinates list, since they are indexed without checks.
     */
    private void collectLocations(TripPoints track, ArrayList<DrvLocation> locations, ArrayList<Double> speeds) {

        // Null events are skipped; only start timestamps are needed for the between-points check
        // below.
        ArrayList<Long> eventTimes = new ArrayList<>(events.size());

        try {
            for (BaseTripEvent event : events)
                if (event != null)
                    eventTimes.add(event.getTimestamp());
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        LinkedList<LinkedList<Double>> points = track.getCoordinates();
        LinkedList<Integer> altitudes = track.getAltitudes();
        List stamps = track.getTimestamps();
        List bearings = track.getHeadings();
        LinkedList<Double> pointSpeeds = track.getSpeeds();

        int threshold_high = AppManager.getInstance().getState().getSettings().getAlgoParams().getSpeedThresholdHigh();
        int threshold_low = AppManager.getInstance().getState().getSettings().getAlgoParams().getSpeedThresholdLow();

        // time of the last point transferred to the output sets
        long lastKeptStamp = System.currentTimeMillis();
        // Zero marks that no point has been seen yet; afterwards it holds the previous point's
        // timestamp.
        long startTimeStamp = 0;
        double headingTraveled = 0;

        double prevBearing = 0, prevSpeed = 0;

        DrvLocation lastLocation = null;
        for (int i = 0; i < points.size(); i += 1) {

            // load a location
            int elevation = altitudes.size() > i ? altitudes.get(i) : 0;

            // Element 0 of each coordinate pair is passed as the latitude and element 1 as the
            // longitude.
            DrvLocation location = new DrvLocation(points.get(i).get(0), points.get(i).get(1), elevation, (long) stamps.get(i));

            double speed = pointSpeeds.get(i);
            long pointStamp = (long) stamps.get(i);
            double bearing = (double) bearings.get(i);

            if (startTimeStamp == 0)
                startTimeStamp = pointStamp;

            // determine if the speed changes substantially between this point and the prior; if so, add a transition point
            // where the speed threshold was crossed

            boolean thresholdCrossed = false;

            // For example, with threshold_high 65, a previous speed of 70 and a current speed of
            // 60, the high threshold is crossed. The high check is skipped for point 0 because
            // there is no previous speed.
            if (i != 0)
                thresholdCrossed = ((prevSpeed >= threshold_high && speed < threshold_high) || (prevSpeed < threshold_high && speed >= threshold_high));

            if (!thresholdCrossed) {
                // The low threshold is tested only when the high one was not crossed. With high 65
                // and low 25, a drop from 70 to 20 therefore keeps this point but not the previous
                // one.
                thresholdCrossed = ((prevSpeed >= threshold_low && speed < threshold_low) || (prevSpeed < threshold_low && speed >= threshold_low));

                // Crossing the low threshold also keeps the previous point, so the crossing is
                // bracketed on both sides. That extra point does not move lastKeptStamp.
                if (thresholdCrossed && lastLocation != null) {
                    locations.add(lastLocation);
                    speeds.add(prevSpeed);
                }
            }

            // headingTraveled holds only the change from the previous point, not a running total.
            // For bearings 350 and 10: degrees1 = 350, degrees2 = 10, the gap 340 exceeds 180, so
            // degrees2 becomes 370 and the change is 20, which keeps the point.
            if (i != 0) {
                // determine if heading change warrants including this point to help improve curve detail

                // if heading 5, and heading 355, this is actually a difference of 10 degrees, not 350
                double degrees1 = Math.max(bearing, prevBearing);
                double degrees2 = Math.min(bearing, prevBearing);

                if ((degrees1 - degrees2) > 180)
                    degrees2 += 360;

                headingTraveled = Math.abs(degrees1 - degrees2);
            }

            // determine if an event is taking place between this and last point, which warrants a new point
            boolean eventTakingPlace = false;
            // The window runs from the previous point's stamp (inclusive) to this point's stamp
            // (exclusive), so for point 0 it is empty.
            long oldTime = startTimeStamp;
            long newTime = pointStamp;

            for (long time : eventTimes)
                if (time >= oldTime && time < newTime) {
                    eventTakingPlace = true;
                    break;
                }

            // determine if current location is part of an event
            boolean insideAnEvent = isInEvent(newTime);
            // Inside an event window, points are kept at least every 2 s instead of every 10 s,
            // which gives more detail around events.
            int adjustedInterval = insideAnEvent ? 2000 : 10000;

            // transfer to output sets
            if (i == 0
                    || thresholdCrossed
                    || headingTraveled > 15
                    || (newTime - lastKeptStamp) > adjustedInterval
                    || eventTakingPlace) {
                locations.add(location);
                speeds.add(speed);

                lastKeptStamp = newTime;
            }

            // next cycle
            startTimeStamp = pointStamp;
            prevBearing = bearing;
            prevSpeed = speed;
            lastLocation = location;
        }
    }

    /**
     * endTrip calls this before clearing sessionActive, because it returns at once when no session
     * is active. It adds the "Summary" section with distance, time, speed bands, speed bins and
     * scores, and the "Debug" section, to reportData.
     */
    void fillReport(float averageSpeed,float peakSpeed, float fastSpeed, float range0Weight, float range15Weight, float range35Weight, float range55Weight, float range75Weight, BaseTripData trip, TripRecorderState recorderState) {
        if(!sessionActive)
            return;

        try {
            // The span is whole seconds between the dates and is forced to at least 1 when either
            // date is missing or the span is not positive.
            long secondSpan = (endDate != null && startDate != null) ? ((endDate.getTime() - startDate.getTime()) / 1000) : 0;

            if (secondSpan <= 0)
                secondSpan = 1;


            // For example, 3725 s gives 5 seconds, 62 % 60 = 2 minutes and 1 hour, so timeString
            // becomes "1hour2min".
            long seconds = secondSpan % 60, minutes = (long) (secondSpan / 60.0f) % 60, hours = (long) (secondSpan / 60.0f / 60.0f) % 60;
            String timeString = "";

            if (hours > 0) {
                timeString = timeString + hours + "hour";
                if (hours > 1)
                    timeString = timeString + "s";
            }

            if (minutes > 0)
                timeString = timeString + minutes + "min";

            if (timeString.length() <= 0) {
            }

            String startDateString = "", endDateString = "";
            int elapsedSeconds = (int) secondSpan;

            if (startDate != null) {
                startDateString = DateFormat.format("yyyy-MM-dd", startDate).toString();
                String startTime = DateFormat.format("hh:mm:ss", startDate).toString();
            }

            if (endDate != null) {
                endDateString = DateFormat.format("hh:mm:ss", endDate).toString();

            }

            // elapsedSeconds is then replaced by the trip's own duration in milliseconds divided
            // by 1000, e.g. 125400 gives 125.
            elapsedSeconds = (int) (trip.getDuration() / 1000);

            miles = (float) trip.getDistanceMiles();

            trip.getDuration();

            Map trip_summary = new LinkedHashMap();
            // Truncates to two decimals, e.g. 9.987 becomes 998.7, then 998, then 9.98.
            trip_summary.put("miles", (long) (miles * 100.0) / 100.0);
            trip_summary.put("seconds", String.valueOf(elapsedSeconds));

            LinkedList speedInfo = new LinkedList();
            // The order is average, peak, fast, each truncated to two decimals.
            speedInfo.add(SystemUtils.truncateTo2Decimals(averageSpeed));
            speedInfo.add(SystemUtils.truncateTo2Decimals(peakSpeed));
            speedInfo.add(SystemUtils.truncateTo2Decimals(fastSpeed));
            trip_summary.put("speedInfo", speedInfo);

            Map speedTimes = new LinkedHashMap();
            // Each band's seconds are the elapsed seconds times that band's share from endTrip,
            // truncated. For example, 600 s * 0.25 gives "150". A NaN share (0 of 0) becomes 0
            // when cast to int.
            speedTimes.put("0-15", String.valueOf(((int) (elapsedSeconds * range0Weight))));
            speedTimes.put("15-35", String.valueOf(((int) (elapsedSeconds * range15Weight))));
            speedTimes.put("35-55", String.valueOf(((int) (elapsedSeconds * range35Weight))));
            speedTimes.put("55-75", String.valueOf(((int) (elapsedSeconds * range55Weight))));
            speedTimes.put("75+", String.valueOf(((int) (elapsedSeconds * range75Weight))));

            trip_summary.put("speedTimes", speedTimes);

            ArrayList speedBinTimes = new ArrayList();

            // Speed bins 0 to 149 each cover one unit of speed, and bin 150 is reported as the
            // open range "150-1000", so getSpeedBinSeconds is asked for indices 0 through 150.
            for (int i = 0; i < 150; i += 1) {
                speedBinTimes.add(i + "-" + (i + 1) + ":" + recorderState.getSpeedBinSeconds(i));
            }

            speedBinTimes.add("150-1000:" + recorderState.getSpeedBinSeconds(150));

            trip_summary.put("speedTimesNew", speedBinTimes);

            trip.applyMetadata(trip_summary);

            int speedingScore = trip.getScores()[BaseTripData.ScoreIndices.speeding.ordinal()];
            int corneringScore = trip.getScores()[BaseTripData.ScoreIndices.cornering.ordinal()];
            int brakingScore = trip.getScores()[BaseTripData.ScoreIndices.braking.ordinal()];
            int accelerationScore = trip.getScores()[BaseTripData.ScoreIndices.acceleration.ordinal()];
            int gasScore = trip.getScores()[BaseTripData.ScoreIndices.gas.ordinal()];
            int lowSpeedScore = trip.getScores()[BaseTripData.ScoreIndices.lowspeed.ordinal()];
            int distractedScore = trip.getScores()[BaseTripData.ScoreIndices.distracted.ordinal()];

            int overallScore = trip.getTotal();

            // The savings come from the overall and gas scores. An 85 gives (int)25.5 = 25 for
            // both.
            int savingsInsurance = insuranceSavings(overallScore);
            int savingsFuel = gasSavings(gasScore);

            Map scores = new LinkedHashMap();
            // All score values are written as strings.
            scores.put("DrivingScore", Integer.toString(overallScore));
            scores.put("GasSavings", Integer.toString(savingsFuel));
            scores.put("InsuranceSavings", Integer.toString(savingsInsurance));
            scores.put("Accel", Integer.toString(accelerationScore));
            scores.put("Brake", Integer.toString(brakingScore));
            scores.put("Corner", Integer.toString(corneringScore));
            scores.put("ExSpeed", Integer.toString(speedingScore));
            scores.put("LowSpeed", Integer.toString(lowSpeedScore));
            scores.put("Distracted", Integer.toString(distractedScore));
            trip_summary.put("scores", scores);

            reportData.put("Summary", trip_summary);

            // A sample count of zero or less is treated as 1 so the percentages below never divide
            // by zero. For example, 30 of 120 samples gives 25.0.
            long measurements = recorderState.getGpsSampleCount();

            measurements = (measurements <= 0) ? 1 : measurements;


            float p1 = 100.0f * (float) recorderState.getAccuracy0To15Count() / (float) measurements;
            float p2 = 100.0f * (float) recorderState.getAccuracy15To30Count() / (float) measurements;
            float p3 = 100.0f * (float) recorderState.getAccuracy30To50Count() / (float) measurements;
            float p4 = 100.0f * (float) recorderState.getAccuracy50To65Count() / (float) measurements;
            float p5 = 100.0f * (float) recorderState.getAccuracy65To100Count() / (float) measurements;
            float p6 = 100.0f * (float) recorderState.getAccuracy100UpCount() / (float) measurements;

            float avgGpsAccuracy = recorderState.getAverageGpsAccuracy();


            // compute more debugging data
            debugData.put("AvgGpsAccuracy", String.format(Locale.US, "%.1f", avgGpsAccuracy * 3.28f));

            Map debugGpsData = new LinkedHashMap();
            // The percentages are truncated to whole numbers and stored as strings.
            debugGpsData.put("0-15", String.valueOf(((int) (p1))));
            debugGpsData.put("15-30", String.valueOf(((int) (p2))));
            debugGpsData.put("30-50", String.valueOf(((int) (p3))));
            debugGpsData.put("50-65", String.valueOf(((int) (p4))));
            debugGpsData.put("65-100", String.valueOf(((int) (p5))));
            debugGpsData.put("100+", String.valueOf(((int) (p6))));

            debugData.put("GpsAccuracies", debugGpsData);

            // Each value of the scan map must be a TripRecorderService.ScanRecord, because of the
            // cast; only its data is reported under the same key.
            Map btScanData = new HashMap(recorderState.getBluetoothScans().size());
            for (String address : recorderState.getBluetoothScans().keySet()) {
                btScanData.put(address, ((TripRecorderService.ScanRecord) recorderState.getBluetoothScans().get(address)).getData());
            }

            debugData.put("btScanData", btScanData );

            reportData.put("Debug", debugData);

        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    /**
     * Scales a 0–100 gas score to 0–30 and clamps the result. For example, 85 gives 25, 120 would
     * give 36 and is capped at 30, and a negative score gives 0.
     */
    private int gasSavings(int gasScore) {
        return Math.max(Math.min((int) (gasScore / 100.0f * 30), 30), 0);
    }

    /**
     * Returns 0 when no session is active. Otherwise it returns the start time, first from
     * startDate and then from the trip data once that is built. An exception before sessionActive
     * is cleared leaves the session active, and the exception is only printed.
     */
    public long endTrip(EngineData.Compensation compensation, TripRecorderState state, boolean fakeTrip) {

        if (!sessionActive) {
            return 0;
        }

        long timestamp = startDate.getTime();

        try {
            endDate = new Date(state.getEndTime());

            // Arguments go in longitude, latitude, altitude order to match addCoordinates.
            addCoordinates(state.getLongitude(), state.getLatitude(), state.getAltitude());

            // Duplicates are removed first so that they reach neither the events JSON,
            // collectLocations, the trip data nor the counters.
            removeDuplicates();

            if(state.getMovingSeconds() <= 0) {
            }

            distanceMeters = state.getDistanceMeters();

            // Each band weight is that band's seconds divided by the total speed seconds, e.g. 150
            // / 600 = 0.25. These are float divisions, so a zero total gives NaN or Infinity
            // instead of an exception.
            float range0Weight = (float)state.getSeconds0To15() / (float)state.getTotalSpeedSeconds();
            float range15Weight = (float)state.getSeconds15To35() / (float)state.getTotalSpeedSeconds();
            float range35Weight = (float)state.getSeconds35To55() / (float)state.getTotalSpeedSeconds();
            float range55Weight = (float)state.getSeconds55To75() / (float)state.getTotalSpeedSeconds();
            float range75Weight = (float)state.getSeconds75Up() / (float)state.getTotalSpeedSeconds();
            // fillReport writes these in this order under "speedInfo".
            float averageSpeed = state.getAverageSpeed();
            float peakSpeed = state.getPeakSpeed();
            float fastSpeed = state.getFastSpeed();


            // add events
            ArrayList evs = new ArrayList(events.size());
            for (BaseTripEvent ev : events) {
                if (ev != null)
                    evs.add(ev.toJson());
            }

            reportData.put("events", evs);

            reportData.put("charging", state.getBatteryTracker().getChargingState());

            // The "bluetooth_events" key is written only when the callback reports Bluetooth data.
            if (state.getCallback().hasBluetoothData()) {
                reportData.put("bluetooth_events", state.getCallback().getBluetoothEvents());
            }

            // Scores must exist before buildTripData, which reads them into the trip's score
            // array.
            ScreenStats screenStats = buildScoreSet(state);

            BaseTripData tripData = buildTripData(compensation, state, screenStats, fakeTrip);

            timestamp = tripData.getStartTime();

            fillReport(averageSpeed,peakSpeed,fastSpeed, range0Weight, range15Weight, range35Weight, range55Weight, range75Weight, tripData, state);

            if (state.getGpsSampleCount() <= 0) {
            }

            // Cleared after fillReport, which would otherwise return early, and before recording
            // and upload, so a later startSession starts a fresh session.
            sessionActive = false;

            int seconds0To15 = state.getSeconds0To15();
            int seconds75Up = state.getSeconds75Up();
            // recordTrip receives the full report map, the trip data, the seconds spent at 75 and
            // above and at 0 to 15, and the file name, which is null if the session started while
            // not logged in.
            AppManager.getInstance().getState().getSession().recordTrip(reportData, tripData, state.getContext(), seconds75Up, seconds0To15, fileName);
            SpeedLimitService.addTrip(tripData.getReferenceTime(), state.getContext());

            // Serialised only after every section is in reportData, then uploaded under fileName
            // and marked sent by the trip's reference time.
            String reportJson = JsonHelper.toJson(reportData);

            FileUploadManager.upload(fileName, reportJson, false);
            FileUploadManager.markTripSent(tripData.getReferenceTime());
            timestamp = tripData.getStartTime();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return timestamp;
    }

    // cleanup an invalid session
    public void cancelTrip() {
        sessionActive = false;
        startDate = null;
        startLabel = null;
        fileName = null;
        broadcastInvalidated();
    }

    private void broadcastInvalidated() {
        // LocalBroadcastManager delivers this intent only to receivers registered in the same app
        // process.
        Intent intent = new Intent("com.pririvia.sdk.TRIP_INVALIDATED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Type 1 lowers primaryCount, 2 lowers secondaryCount and 3 lowers tertiaryCount, and each of
     * these also lowers pendingCount. Every counter stays at zero or above, and other type values
     * change nothing.
     */
    public void decrementCounters(int type, int counter) {

        if (type == 1) {
            if (pendingCount > 0) {
                --pendingCount;
            }
            if (primaryCount > 0) {
                --primaryCount;
            }
        }

        if (type == 2) {
            if (pendingCount > 0) {
                --pendingCount;
            }
            if (secondaryCount > 0) {
                --secondaryCount;
            }
        }
        if (type == 3) {
            if (pendingCount > 0) {
                --pendingCount;
            }
            if (tertiaryCount > 0) {
                --tertiaryCount;
            }
        }
    }

    // remove duplicate entries
    public void removeDuplicates() {
        try {
            int i = 0, len1 = events.size();
            while (i < len1) {
                // The loop stops once i reaches the last remaining event, since the list can
                // shrink below the length captured in len1.
                if (i < (events.size() - 1)) {
                    BaseTripEvent ev = events.get(i);
                    int k = events.size() - 1;
                    while (k > i) {
                        BaseTripEvent ev2 = events.get(k);
                        if (ev.getTimestamp() == ev2.getTimestamp() && ev.getType() == ev2.getType()) {
                            events.remove(k);  // remove identical event
                            // The removed event's type selects the counters, and its severity is
                            // passed as the counter argument.
                            decrementCounters(ev2.getType(), ev2.getSeverity()); // revert trip stats as if the event never occurred
                        }
                        --k;
                    }
                } else break;
                ++i;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }


    /**
     * The CallEvent is appended even when no session is active; it is cleared by the next
     * startSession that begins a new session.
     */
    public void addLocatedEvent(long startStamp, long duration, int callType, int severity, int direction, double startLatitude, double startLongitude, double startAltitude, double endLatitude, double endLongitude, double speed) {

        DrvLocation startLocation = new DrvLocation(startLatitude, startLongitude, startAltitude);
        // The end location's altitude is always 0; the speed goes to CallEvent as a separate
        // argument.
        DrvLocation endLocation = new DrvLocation(endLatitude, endLongitude, 0);

        CallEvent ev = new CallEvent(startStamp, severity, startLocation, speed, duration, direction, callType, endLocation);
        events.add(ev);
    }

    /**
     * Every event added here is a DurationEvent with type 7, so isInEvent treats the whole span
     * from startStamp to startStamp + duration as inside the event.
     */
    public void addTimedEvent(long startStamp, long duration, int severity, float magnitude, double startLatitude, double startLongitude, double startAltitude, double endLatitude, double endLongitude) {

        DrvLocation startLocation = new DrvLocation(startLatitude, startLongitude, startAltitude);
        DrvLocation endLocation = new DrvLocation(endLatitude, endLongitude, 0);

        DurationEvent ev = new DurationEvent(7, startStamp, severity, startLocation, magnitude, duration, endLocation);
        events.add(ev);
    }

    // delay based
    public void addSpeedEvent(long startStamp, float excess, float speed, int severity, long durationSeconds, double startLatitude, double startLongitude, double startAltitude, double endLatitude, double endLongitude) {
        // As in the other add methods, only the start location keeps its altitude.
        DrvLocation startLocation = new DrvLocation(startLatitude, startLongitude, startAltitude);
        DrvLocation endLocation = new DrvLocation(endLatitude, endLongitude, 0);

        // Only durationSeconds is multiplied by 1000 here, so callers pass it in units 1000 times
        // larger than startStamp.
        ExSpeedEvent ev = new ExSpeedEvent(startStamp, severity, startLocation, speed, durationSeconds * 1000L, excess, endLocation);
        events.add(ev);
    }


    /**
     * The caller's type goes to the ForceEvent; as a non-duration event, isInEvent gives it a 2000
     * ms window, and removeDuplicates matches it by timestamp and type.
     */
    public void addSensorEvent(int type, long timestamp, float speed, float accelValue, double latitude, double longitude, double altitude, int severity, float g) {
        DrvLocation currentLocation = new DrvLocation(latitude, longitude, altitude);

        ForceEvent ev = new ForceEvent(type, timestamp, severity, currentLocation, speed, g, accelValue);
        events.add(ev);
    }

    /**
     * Truncates 30 percent of the score, e.g. 85 gives 25.
     */
    int insuranceSavings(int score) {
        return (int) (score * 0.30f);
    }

    /**
     * Returns -1 when no start date exists, which is before any session start or after cancelTrip.
     */
    public long getStartTime() {
        return (startDate != null) ? startDate.getTime() : -1;
    }
}
