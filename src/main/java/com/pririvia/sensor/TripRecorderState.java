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
    private int status;
    private Context context;
    private TripPoints listener;
    private BatteryEventTracker config;
    private TripCallback callback;
    private BaseTripData.UserRole userRole = BaseTripData.UserRole.driver;
    private JSONObject tripJson;
    private HashMap extras;
    private DrvLocation lastLocation;
    private int sampleCount;
    private ActivityTracker tripActivity;
    private Map<String, TripRecorderService.BluetoothScanResult> serviceMap;
    private AppConfig appState;
    long status2;
    long timeB;
    long timeC;
    private long startTime;
    private int countA;
    float valueA;
    private int countB;
    private int countC;
    private int countD;
    private int spareFlag;
    private int flagA;
    private int flagB;
    private int flagC;
    private int flagD;
    private int flagE;
    private int flagF;
    private int flagG;
    private int modeA;
    private float speedX;
    private float speedY;
    private float speedZ;
    private long[] timestamps;
    private int countA2;
    private int modeB;
    private int modeC;
    private int modeD;
    private int modeE;
    private int distanceMeters;
    private double latitude;
    private double longitude;
    private double altitude;
    private int accuracyMode;
    private float speedAvg;
    private float speedMin;
    private float speedMax;
    long timeD;
    long timeE;
    private long durationStart;
    private long durationEnd;
    private long durationTotal;
    // logger
    public static class TripLogWriter{
        private BufferedWriter writer;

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
    public TripRecorderState(Context context, TripPoints listener, TripCallback callback) {
        this.context = context;
        this.listener = listener;
        this.callback = callback;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int value) {
        status = value;
    }

    public BatteryEventTracker getConfig() {
        return config;
    }

    public void setConfig(BatteryEventTracker config) {
        this.config = config;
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

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public ActivityTracker getTripActivity() {
        return tripActivity;
    }

    public void setTripActivity(ActivityTracker tripActivity) {
        this.tripActivity = tripActivity;
    }

    public Map<String, TripRecorderService.BluetoothScanResult> getServiceMap() {
        return serviceMap;
    }

    public void setServiceMap(Map<String, TripRecorderService.BluetoothScanResult> serviceMap) {
        this.serviceMap = serviceMap;
    }

    public AppConfig getAppState() {
        return appState;
    }

    public void setAppState(AppConfig appState) {
        this.appState = appState;
    }

    public float getScale() {
        return valueA;
    }

    public long getEndTime() {
        return timeB;
    }

    public long getTotalDuration() {
        return timeC;
    }

    public void setTimeA(long timeA) {
        this.status2 = timeA;
    }

    public void setTimeB(long timeB) {
        this.timeB = timeB;
    }

    public void setTimeC(long timeC) {
        this.timeC = timeC;
    }

    public void setTimeD(long timeD) {
        this.timeD = timeD;
    }

    public void setTimeE(long timeE) {
        this.timeE = timeE;
    }

    public void setValueA(float valueA) {
        this.valueA = valueA;
    }

    public int getCountA() {
        return countA;
    }

    public void setCountAValue(int countA) {
        this.countA = countA;
    }

    public int getCountB() {
        return countB;
    }

    public void setCountBValue(int countB) {
        this.countB = countB;
    }

    public int getCountC() {
        return countC;
    }

    public void setCountC(int countC) {
        this.countC = countC;
    }

    public int getCountD() {
        return countD;
    }

    public void setCountD(int countD) {
        this.countD = countD;
    }

    public int getSpareFlag() {
        return spareFlag;
    }

    public void setSpareFlag(int spareFlag) {
        this.spareFlag = spareFlag;
    }

    public float getSpeedMax() {
        return speedMax;
    }

    public void setSpeedAvg(float speedAvg) {
        this.speedAvg = speedAvg;
    }

    public float getSpeedAvg() {
        return speedAvg;
    }

    public void setSpeedMax(float speedMax) {
        this.speedMax = speedMax;
    }

    public float getSpeedMin() {
        return speedMin;
    }

    public void setSpeedMin(float speedMin) {
        this.speedMin = speedMin;
    }

    public int getFlagA() {
        return flagA;
    }

    public void setFlagA(int flagA) {
        this.flagA = flagA;
    }

    public int getFlagB() {
        return flagB;
    }

    public void setFlagB(int flagB) {
        this.flagB = flagB;
    }

    public int getFlagC() {
        return flagC;
    }

    public void setFlagC(int flagC) {
        this.flagC = flagC;
    }

    public int getFlagD() {
        return flagD;
    }

    public void setFlagD(int flagD) {
        this.flagD = flagD;
    }

    public int getFlagE() {
        return flagE;
    }

    public void setFlagE(int flagE) {
        this.flagE = flagE;
    }

    public int getFlagF() {
        return flagF;
    }

    public void setFlagF(int flagF) {
        this.flagF = flagF;
    }

    public int getFlagG() {
        return flagG;
    }

    public void setFlagG(int flagG) {
        this.flagG = flagG;
    }

    public TripPoints getListener() {
        return listener;
    }

    public long getTimestampAt(int index) {
        return this.timestamps[index];
    }

    public void setTimestamps(long[] timestamps) {
        this.timestamps = timestamps;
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

    public int getModeA() {
        return modeA;
    }

    public void setModeA(int modeA) {
        this.modeA = modeA;
    }


    public TripCallback getCallback() {
        return callback;
    }

    public float getSpeedX() {
        return speedX;
    }

    public void setSpeedX(float speedX) {
        this.speedX = speedX;
    }

    public float getSpeedY() {
        return speedY;
    }

    public void setSpeedY(float speedY) {
        this.speedY = speedY;
    }

    public float getSpeedZ() {
        return speedZ;
    }

    public void setSpeedZ(float speedZ) {
        this.speedZ = speedZ;
    }

    public int getCountA2() {
        return countA2;
    }

    public void setCountA2(int countA2) {
        this.countA2 = countA2;
    }

    public int getModeB() {
        return modeB;
    }

    public void setModeB(int modeB) {
        this.modeB = modeB;
    }

    public int getModeC() {
        return modeC;
    }

    public void setModeC(int modeC) {
        this.modeC = modeC;
    }

    public int getModeD() {
        return modeD;
    }

    public void setModeD(int modeD) {
        this.modeD = modeD;
    }

    public int getModeE() {
        return modeE;
    }

    public void setModeE(int modeE) {
        this.modeE = modeE;
    }

    public float getDistanceMiles() {
        return (float) (this.distanceMeters * 0.000621371f);
    }

    public int getDistanceMeters() {
        return distanceMeters;
    }

    public void setDistanceMeters(int distance) {
        this.distanceMeters = distance;
    }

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

    public int getAccuracyMode() {
        return accuracyMode;
    }

    public void setAccuracyMode(int accuracyMode) {
        this.accuracyMode = accuracyMode;
    }

    public long getDurationStart() {
        return durationStart;
    }

    public void setDurationStart(long value) {
        this.durationStart = value;
    }

    public long getDurationEnd() {
        return durationEnd;
    }

    public void setDurationEnd(long value) {
        this.durationEnd = value;
    }

    public long getDurationTotal() {
        return durationTotal;
    }

    public void setDurationTotal(long durationTotal) {
        this.durationTotal = durationTotal;
    }

}
