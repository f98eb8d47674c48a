/*
 * Holds the mutable state and summary statistics of one recorded trip: the context, points and
 * callback given at construction, plus counters, speed and GPS-accuracy breakdowns, location and
 * timing values filled in through setters. Apart from a meters-to-miles conversion and a
 * role-to-code lookup it computes nothing; other code writes values in and reads them back.
 * Nothing is synchronized, so callers on different threads must coordinate access. The nested
 * TripLogWriter writes labelled lines to a BufferedWriter when one is present.
 */
package com.pririvia.sensor;

import android.content.Context;

import com.pririvia.app.config.AppConfig;
import com.pririvia.core.act.ActivityTracker;
import com.pririvia.core.common.BatteryEventTracker;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TripRecorderState {
    /**
     * Plain int status; no values are defined or checked here.
     */
    private int status;
    private Context context;
    private TripPoints points;
    private BatteryEventTracker batteryTracker;
    private TripCallback callback;
    /**
     * Defaults to driver until setUserRole replaces it.
     */
    private BaseTripData.UserRole userRole = BaseTripData.UserRole.driver;
    private JSONObject tripJson;
    /**
     * Raw HashMap with no key or value types; contents are whatever the caller stores.
     */
    private HashMap extras;
    private DrvLocation lastLocation;
    private int totalSpeedSeconds;
    private ActivityTracker tripActivity;
    private Map<String, TripRecorderService.BluetoothScanResult> bluetoothScans;
    private AppConfig appConfig;
    /**
     * timeA, endTime, movingSeconds, movingMiles, timeD and timeE are package-private, so code in
     * this package can read or write them directly, bypassing the setters.
     */
    long timeA;
    long endTime;
    long movingSeconds;
    /**
     * Private, unlike endTime, so package code must use getStartTime and setStartTime.
     */
    private long startTime;
    private int accelCount;
    float movingMiles;
    private int brakeCount;
    private int cornerCount;
    private int turnCount;
    private int seconds0To15;
    /**
     * Stored as an int, so only whole values can be kept.
     */
    private int averageGpsAccuracy;
    /**
     * The six accuracy counters are stored independently; nothing here checks that they add up to
     * gpsSampleCount.
     */
    private int accuracy0To15Count;
    private int accuracy15To30Count;
    private int accuracy30To50Count;
    private int accuracy50To65Count;
    private int accuracy65To100Count;
    private int accuracy100UpCount;
    private int gpsSampleCount;
    private float fastSpeed;
    private float averageSpeed;
    private float peakSpeed;
    /**
     * Set by reference in setSpeedBinSeconds and indexed by getSpeedBinSeconds; null until set.
     */
    private long[] speedBinSeconds;
    private int lowSpeedSeconds;
    private int seconds15To35;
    private int seconds35To55;
    private int seconds55To75;
    private int seconds75Up;
    /**
     * Whole meters; getDistanceMiles derives miles from this value.
     */
    private int distanceMeters;
    private double latitude;
    private double longitude;
    private double altitude;
    private int accuracyMode;
    /**
     * highSpeedPercent and lowSpeedPercent are stored as given; no range is enforced here.
     */
    private float highSpeedPercent;
    private float speedingMiles;
    private float lowSpeedPercent;
    long timeD;
    long timeE;
    private long handledDrivingSeconds;
    private long handledSeconds;
    private long screenOnSeconds;
    // logger
    public static class TripLogWriter{
        /**
         * write checks this for null on every call and does nothing while it is null.
         */
        private BufferedWriter writer;

        /**
         * An empty label writes the value alone; otherwise the line is "label: value", e.g. label
         * speed and value 42 give "speed: 42". Each call ends with a newline. IOException is
         * printed and swallowed, so the caller never sees a failed write.
         */
        public void write(String label, String value) {
            try {
                if (null != writer) {
                    if (label.isEmpty()) {
                        writer.write(value);
                    } else {
                        writer.write(label + ": " + value);
                    }
                    writer.newLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Only context, points and callback are set here; every other field keeps its Java default,
     * zero or null, until its setter runs, so getters can return null or zero before the trip
     * fills them.
     */
    public TripRecorderState(Context context, TripPoints points, TripCallback callback) {
        this.context = context;
        this.points = points;
        this.callback = callback;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int value) {
        status = value;
    }

    public BatteryEventTracker getBatteryTracker() {
        return batteryTracker;
    }

    public void setBatteryTracker(BatteryEventTracker batteryTracker) {
        this.batteryTracker = batteryTracker;
    }

    public JSONObject getTripJson() {
        return tripJson;
    }

    public void setTripJson(JSONObject tripJson) {
        this.tripJson = tripJson;
    }

    public HashMap getExtras() {
        return extras;
    }

    public void setExtras(HashMap extras) {
        this.extras = extras;
    }

    /**
     * Converts the stored role enum to its numeric code through BaseTripData.roleToCode.
     */
    public int getUserRoleValue() {
        return BaseTripData.roleToCode(this.userRole);
    }

    public void setUserRole(BaseTripData.UserRole role) {
        this.userRole = role;
    }

    public DrvLocation getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(DrvLocation lastLocation) {
        this.lastLocation = lastLocation;
    }

    public int getTotalSpeedSeconds() {
        return totalSpeedSeconds;
    }

    public void setTotalSpeedSeconds(int totalSpeedSeconds) {
        this.totalSpeedSeconds = totalSpeedSeconds;
    }

    public ActivityTracker getTripActivity() {
        return tripActivity;
    }

    public void setTripActivity(ActivityTracker tripActivity) {
        this.tripActivity = tripActivity;
    }

    /**
     * Returns the map held in the field itself, so changes by callers affect this state.
     */
    public Map<String, TripRecorderService.BluetoothScanResult> getBluetoothScans() {
        return bluetoothScans;
    }

    public void setBluetoothScans(Map<String, TripRecorderService.BluetoothScanResult> bluetoothScans) {
        this.bluetoothScans = bluetoothScans;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public float getMovingMiles() {
        return movingMiles;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getMovingSeconds() {
        return movingSeconds;
    }

    /**
     * timeA has no getter here; like timeD and timeE it can be read only through the
     * package-private field.
     */
    public void setTimeA(long timeA) {
        this.timeA = timeA;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setMovingSeconds(long movingSeconds) {
        this.movingSeconds = movingSeconds;
    }

    public void setTimeD(long timeD) {
        this.timeD = timeD;
    }

    public void setTimeE(long timeE) {
        this.timeE = timeE;
    }

    public void setMovingMiles(float movingMiles) {
        this.movingMiles = movingMiles;
    }

    public int getAccelCount() {
        return accelCount;
    }

    public void setAccelCount(int accelCount) {
        this.accelCount = accelCount;
    }

    public int getBrakeCount() {
        return brakeCount;
    }

    public void setBrakeCount(int brakeCount) {
        this.brakeCount = brakeCount;
    }

    public int getCornerCount() {
        return cornerCount;
    }

    public void setCornerCount(int cornerCount) {
        this.cornerCount = cornerCount;
    }

    public int getTurnCount() {
        return turnCount;
    }

    public void setTurnCount(int turnCount) {
        this.turnCount = turnCount;
    }

    public int getSeconds0To15() {
        return seconds0To15;
    }

    public void setSeconds0To15(int seconds0To15) {
        this.seconds0To15 = seconds0To15;
    }

    public float getLowSpeedPercent() {
        return lowSpeedPercent;
    }

    public void setHighSpeedPercent(float highSpeedPercent) {
        this.highSpeedPercent = highSpeedPercent;
    }

    public float getHighSpeedPercent() {
        return highSpeedPercent;
    }

    public void setLowSpeedPercent(float lowSpeedPercent) {
        this.lowSpeedPercent = lowSpeedPercent;
    }

    public float getSpeedingMiles() {
        return speedingMiles;
    }

    public void setSpeedingMiles(float speedingMiles) {
        this.speedingMiles = speedingMiles;
    }

    public int getAverageGpsAccuracy() {
        return averageGpsAccuracy;
    }

    public void setAverageGpsAccuracy(int averageGpsAccuracy) {
        this.averageGpsAccuracy = averageGpsAccuracy;
    }

    public int getAccuracy0To15Count() {
        return accuracy0To15Count;
    }

    public void setAccuracy0To15Count(int accuracy0To15Count) {
        this.accuracy0To15Count = accuracy0To15Count;
    }

    public int getAccuracy15To30Count() {
        return accuracy15To30Count;
    }

    public void setAccuracy15To30Count(int accuracy15To30Count) {
        this.accuracy15To30Count = accuracy15To30Count;
    }

    public int getAccuracy30To50Count() {
        return accuracy30To50Count;
    }

    public void setAccuracy30To50Count(int accuracy30To50Count) {
        this.accuracy30To50Count = accuracy30To50Count;
    }

    public int getAccuracy50To65Count() {
        return accuracy50To65Count;
    }

    public void setAccuracy50To65Count(int accuracy50To65Count) {
        this.accuracy50To65Count = accuracy50To65Count;
    }

    public int getAccuracy65To100Count() {
        return accuracy65To100Count;
    }

    public void setAccuracy65To100Count(int accuracy65To100Count) {
        this.accuracy65To100Count = accuracy65To100Count;
    }

    public int getAccuracy100UpCount() {
        return accuracy100UpCount;
    }

    public void setAccuracy100UpCount(int accuracy100UpCount) {
        this.accuracy100UpCount = accuracy100UpCount;
    }

    /**
     * Returns the TripPoints given to the constructor; like context and callback it has no setter
     * and cannot be replaced afterwards.
     */
    public TripPoints getPoints() {
        return points;
    }

    /**
     * Throws NullPointerException before setSpeedBinSeconds has been called and
     * ArrayIndexOutOfBoundsException for an index outside the stored array.
     */
    public long getSpeedBinSeconds(int index) {
        return this.speedBinSeconds[index];
    }

    /**
     * Keeps the caller's array itself; later changes to it show through getSpeedBinSeconds.
     */
    public void setSpeedBinSeconds(long[] speedBinSeconds) {
        this.speedBinSeconds = speedBinSeconds;
    }

    public Context getContext() {
        return this.context;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long value) {
        this.startTime = value;
    }

    public int getGpsSampleCount() {
        return gpsSampleCount;
    }

    public void setGpsSampleCount(int gpsSampleCount) {
        this.gpsSampleCount = gpsSampleCount;
    }


    /**
     * Returns the callback passed to the constructor; there is no setter, so it stays fixed for
     * this object's life.
     */
    public TripCallback getCallback() {
        return callback;
    }

    public float getFastSpeed() {
        return fastSpeed;
    }

    public void setFastSpeed(float fastSpeed) {
        this.fastSpeed = fastSpeed;
    }

    public float getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(float averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public float getPeakSpeed() {
        return peakSpeed;
    }

    public void setPeakSpeed(float peakSpeed) {
        this.peakSpeed = peakSpeed;
    }

    public int getLowSpeedSeconds() {
        return lowSpeedSeconds;
    }

    public void setLowSpeedSeconds(int lowSpeedSeconds) {
        this.lowSpeedSeconds = lowSpeedSeconds;
    }

    public int getSeconds15To35() {
        return seconds15To35;
    }

    public void setSeconds15To35(int seconds15To35) {
        this.seconds15To35 = seconds15To35;
    }

    public int getSeconds35To55() {
        return seconds35To55;
    }

    public void setSeconds35To55(int seconds35To55) {
        this.seconds35To55 = seconds35To55;
    }

    public int getSeconds55To75() {
        return seconds55To75;
    }

    public void setSeconds55To75(int seconds55To75) {
        this.seconds55To75 = seconds55To75;
    }

    public int getSeconds75Up() {
        return seconds75Up;
    }

    public void setSeconds75Up(int seconds75Up) {
        this.seconds75Up = seconds75Up;
    }

    /**
     * Multiplies by 0.000621371 miles per meter; for example 5000 meters gives about 3.107 miles.
     * The input is whole meters, so any sub-meter distance is already gone.
     */
    public float getDistanceMiles() {
        return (float) (this.distanceMeters * 0.000621371f);
    }

    public int getDistanceMeters() {
        return distanceMeters;
    }

    public void setDistanceMeters(int distance) {
        this.distanceMeters = distance;
    }

    /**
     * latitude, longitude and altitude are kept apart from lastLocation; setting one does not
     * update the other.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /**
     * An int mode with no values defined here; it is stored and returned as given.
     */
    public int getAccuracyMode() {
        return accuracyMode;
    }

    public void setAccuracyMode(int accuracyMode) {
        this.accuracyMode = accuracyMode;
    }

    /**
     * Stored and returned as given; nothing here relates handled, handled-driving and screen-on
     * seconds to each other.
     */
    public long getHandledDrivingSeconds() {
        return handledDrivingSeconds;
    }

    public void setHandledDrivingSeconds(long value) {
        this.handledDrivingSeconds = value;
    }

    public long getHandledSeconds() {
        return handledSeconds;
    }

    public void setHandledSeconds(long value) {
        this.handledSeconds = value;
    }

    public long getScreenOnSeconds() {
        return screenOnSeconds;
    }

    public void setScreenOnSeconds(long screenOnSeconds) {
        this.screenOnSeconds = screenOnSeconds;
    }

}
