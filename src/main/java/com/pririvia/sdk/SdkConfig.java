/*
 * Process-wide SDK configuration: init creates the single instance once, and getInstance throws
 * until then. The constructor reads the library version string, restores the last check result and
 * the next run time from PrefCache, and fills fixed default settings. It then marks
 * DrivewaySDKInterpreter initialized. BGLoader updates the result and run time through the setters
 * and writes them back with persist. The driver guid is not kept here but read from the app store
 * on each call.
 */
package com.pririvia.sdk;

import android.content.Context;

import com.pririvia.R;
import com.pririvia.app.AppManager;
import com.pririvia.io.storage.PrefCache;
import com.google.gson.annotations.SerializedName;

public class SdkConfig {
    public static final String TAG = SdkConfig.class.getCanonicalName();
    /**
     * Assigned only inside the synchronized init, so a second init call keeps the first instance.
     */
    private static SdkConfig instance;
 
    private SdkSettings settings;
    private String      libVersion;
    private int         maxStoredTrips;
    /**
     * The licence check's last result and the time of its next run, kept in the app's
     * preferences by persist and read back at init.
     */
    private int         lastResult;
    private long        nextRunTime;

    /**
     * The SerializedName keys give the JSON field names Gson maps to these fields. Here the tree
     * is filled only by the constructor.
     */
    private static class SdkSettings {
        @SerializedName("compensationRoute")
        private boolean compensationRoute;
        @SerializedName("checkDeviceServices")
        private boolean checkDeviceServices;
        @SerializedName("monitorScreenState")
        private boolean monitorScreenState;
        @SerializedName("newVersionChecker")
        private boolean newVersionChecker;
        @SerializedName("sdkMode")
        private boolean sdkMode;
        @SerializedName("sendTripsOver3G")
        private boolean sendTripsOver3G;
        @SerializedName("sendSos")
        private boolean sendSos;
        @SerializedName("pushNotifications")
        private boolean pushNotifications;
        @SerializedName("tripTypes")
        private boolean tripTypes;
        @SerializedName("usePingLogger")
        private boolean usePingLogger;
        @SerializedName("updateTripEnd")
        private boolean updateTripEnd;
        @SerializedName("frequentLocation")
        private boolean frequentLocation;
        @SerializedName("reportCrashes")
        private boolean reportCrashes;
        @SerializedName("monitorBatteryLevel")
        private boolean monitorBatteryLevel;
        @SerializedName("pauseTripRecording")
        private boolean pauseTripRecording;

        @SerializedName("tripDetection")
        private TripDetectionSettings tripDetection = new TripDetectionSettings();

        private static class TripDetectionSettings {
            @SerializedName("monitorRegions")
            private boolean monitorRegions;
            @SerializedName("useBTEvents")
            private boolean useBTEvents;
            @SerializedName("detectSpeed")
            private boolean detectSpeed;
            @SerializedName("detectWalking")
            private boolean detectWalking;
            @SerializedName("autoTripDetectionInForeground")
            private boolean autoTripDetectionInForeground;
            @SerializedName("allowPollingInBackground")
            private boolean allowPollingInBackground;
            @SerializedName("manualTripStart")
            private boolean manualTripStart;
        }

    }

    public synchronized static void init(String guid, Context context) {
        if (instance == null) {
            instance = new SdkConfig(context);
        }
    }

    private SdkConfig(Context context) {
        libVersion = context.getResources().getString(R.string.lib_sdk_ver);
        PrefCache prefs = new PrefCache(context);
        // Both default to 0 when never persisted. BGLoader's results are 1, 2 or 3, so the first
        // completed check always differs from the stored value and is saved.
        lastResult = prefs.getInt("sdk_last_result", 0);
        nextRunTime = prefs.getLong("sdk_next_run_time", 0);
        // Every settings flag below is set true except sdkMode, updateTripEnd and manualTripStart.
        maxStoredTrips = 30;
        settings = new SdkSettings();
        settings.pushNotifications = true;
        settings.frequentLocation = true;
        settings.checkDeviceServices = true;
        settings.compensationRoute = true;
        settings.monitorBatteryLevel = true;
        settings.monitorScreenState = true;
        settings.newVersionChecker = true;
        settings.reportCrashes = true;
        settings.pauseTripRecording = true;
        settings.sdkMode = false;
        settings.sendSos = true;
        settings.tripTypes = true;
        settings.sendTripsOver3G = true;
        settings.updateTripEnd = false;
        settings.usePingLogger = true;
        {
            SdkSettings.TripDetectionSettings tds = new SdkSettings.TripDetectionSettings();
            tds.allowPollingInBackground = true;
            tds.autoTripDetectionInForeground = true;
            tds.detectWalking = true;
            tds.detectSpeed = true;
            tds.monitorRegions = true;
            tds.useBTEvents = true;
            tds.manualTripStart = false;

            settings.tripDetection = tds;
        }
        
        // Runs last, so isInitialized turns true only after the fields above are set.
        DrivewaySDKInterpreter.markInitialized();
    }

    /**
     * Synchronized on the class like init, so a caller sees the instance that init created.
     */
    public synchronized static SdkConfig getInstance() {
        if (instance == null) {
            throw new IllegalStateException("conf is not initialized properly");
        }

        return instance;
    }

    /**
     * The most trips kept in storage
     */
    public int getMaxStoredTrips() {
        return maxStoredTrips;
    }

    public String getLibVersion() {
        return libVersion;
    }

    public String getDriverGuid() {
        // Read from the store on every call, so a guid change there shows up here without
        // reinitializing.
        return AppManager.getInstance().getState().getStore().getDriverGuid();
        }

    
    public String getKeyfileContent(Context context) {
        // Always returns null. BGLoader passes this value to the cancel-status request.
        return null;
    }


    //==================================================================================================================
    //  SDK Settings
    //==================================================================================================================

    public boolean isSendTripsOver3G() {
        return settings.sendTripsOver3G;
    }

    public boolean isSdkMode() {
        return settings.sdkMode;
    }

    public boolean isCompensationRoute() {
        return settings.compensationRoute;
    }

    public boolean isMonitorScreenState() {
        return settings.monitorScreenState;
    }

    public boolean isPushNotifications() {
        return settings.pushNotifications;
    }

    public boolean isTripTypes() {
        return settings.tripTypes;
    }

    public boolean isUsePingLogger() {
        return settings.usePingLogger;
    }

    public boolean isUpdateTripEnd() {
        return settings.updateTripEnd;
    }

    public boolean isReportCrashes() {
        return settings.reportCrashes;
    }

    /**
     * The trip-detection getters read from the nested tripDetection object built in the
     * constructor.
     */
    public boolean isMonitorRegions() {
        return settings.tripDetection.monitorRegions;
    }

    public boolean isUseBTEvents() {
        return settings.tripDetection.useBTEvents;
    }

    public boolean isDetectSpeed() {
        return settings.tripDetection.detectSpeed;
    }

    public boolean isDetectWalking() {
        return settings.tripDetection.detectWalking;
    }

    public boolean isManualTripStart() {
        return settings.tripDetection.manualTripStart;
    }

    public boolean isAllowPollingInBackground() {
        return settings.tripDetection.allowPollingInBackground;
    }

    public int getLastResult() {
        return lastResult;
    }

    public void setLastResult(int result) {
        lastResult = result;
    }

    /**
     * Writes both keys on every call, using whatever the fields hold at that moment.
     */
    public void persist(Context applicationContext) {
        PrefCache prefs = new PrefCache(applicationContext);
        prefs.putInt("sdk_last_result", lastResult);
        prefs.putLong("sdk_next_run_time", nextRunTime);
    }

    /**
     * Takes an absolute time in epoch milliseconds; BGLoader passes the current time plus the
     * interval. The value stays in memory until persist runs.
     */
    public void setNextRunTime(long currentTimeMillis) {
        nextRunTime = currentTimeMillis;
    }
}
