/*
 * Static helpers for the host and SDK: one builds a comma-separated diagnostic string from
 * battery, network, location, power-saving and permission readings. Others plan the next monitor
 * start and set alarms with the best AlarmManager call each API level offers. updateBatteryState
 * compares the current battery verdict with the one kept in the store reached through AppManager,
 * and only on a change notifies TripRecorderService and EventLogger and saves the new verdict. The
 * class also covers great-circle distance and interpolation, state-name abbreviation through a
 * static map, and cleanup and reading of files.
 */
package com.pririvia.coord;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.pririvia.SdkResourceIds;
import com.pririvia.app.AppManager;
import com.pririvia.app.DeviceInfo;
import com.pririvia.app.DrivingState;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.co.de.eng.EventLogger.EventType;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.io.storage.BTDeviceData;
import com.pririvia.sdk.DrivewaySDKInterpreter;
import com.pririvia.sdk.SdkConfig;
import com.pririvia.sensor.TripRecorderService;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Container for common utilities related to host OS,
 * specific for host and SDK use cases.
 */
public class SystemUtils {
    final public static String className = SystemUtils.class.getCanonicalName();
    /**
     * Maps lowercase full names of US states and territories, military mail regions and Canadian
     * provinces to their two-letter codes. It is filled once by the static block below.
     * toStateAbbreviation lowercases its input before the lookup, so every key added here must be
     * lowercase.
     */
    private static Map<String, String> stateAbbreviations = new HashMap<>();

    static {
        stateAbbreviations.put("alabama", "AL");
        stateAbbreviations.put("alaska", "AK");
        stateAbbreviations.put("alberta", "AB");
        stateAbbreviations.put("american samoa", "AS");
        stateAbbreviations.put("arizona", "AZ");
        stateAbbreviations.put("arkansas", "AR");
        stateAbbreviations.put("armed forces (ae)", "AE");
        stateAbbreviations.put("armed forces americas", "AA");
        stateAbbreviations.put("armed forces pacific", "AP");
        stateAbbreviations.put("british columbia", "BC");
        stateAbbreviations.put("california", "CA");
        stateAbbreviations.put("colorado", "CO");
        stateAbbreviations.put("connecticut", "CT");
        stateAbbreviations.put("delaware", "DE");
        stateAbbreviations.put("district of columbia", "DC");
        stateAbbreviations.put("florida", "FL");
        stateAbbreviations.put("georgia", "GA");
        stateAbbreviations.put("guam", "GU");
        stateAbbreviations.put("hawaii", "HI");
        stateAbbreviations.put("idaho", "ID");
        stateAbbreviations.put("illinois", "IL");
        stateAbbreviations.put("indiana", "IN");
        stateAbbreviations.put("iowa", "IA");
        stateAbbreviations.put("kansas", "KS");
        stateAbbreviations.put("kentucky", "KY");
        stateAbbreviations.put("louisiana", "LA");
        stateAbbreviations.put("maine", "ME");
        stateAbbreviations.put("manitoba", "MB");
        stateAbbreviations.put("maryland", "MD");
        stateAbbreviations.put("massachusetts", "MA");
        stateAbbreviations.put("michigan", "MI");
        stateAbbreviations.put("minnesota", "MN");
        stateAbbreviations.put("mississippi", "MS");
        stateAbbreviations.put("missouri", "MO");
        stateAbbreviations.put("montana", "MT");
        stateAbbreviations.put("nebraska", "NE");
        stateAbbreviations.put("nevada", "NV");
        stateAbbreviations.put("new brunswick", "NB");
        stateAbbreviations.put("new hampshire", "NH");
        stateAbbreviations.put("new jersey", "NJ");
        stateAbbreviations.put("new mexico", "NM");
        stateAbbreviations.put("new york", "NY");
        stateAbbreviations.put("newfoundland", "NF");
        stateAbbreviations.put("north carolina", "NC");
        stateAbbreviations.put("north dakota", "ND");
        stateAbbreviations.put("northwest territories", "NT");
        stateAbbreviations.put("nova scotia", "NS");
        stateAbbreviations.put("nunavut", "NU");
        stateAbbreviations.put("ohio", "OH");
        stateAbbreviations.put("oklahoma", "OK");
        stateAbbreviations.put("ontario", "ON");
        stateAbbreviations.put("oregon", "OR");
        stateAbbreviations.put("pennsylvania", "PA");
        stateAbbreviations.put("prince edward island", "PE");
        stateAbbreviations.put("puerto rico", "PR");
        stateAbbreviations.put("quebec", "PQ");
        stateAbbreviations.put("rhode island", "RI");
        stateAbbreviations.put("saskatchewan", "SK");
        stateAbbreviations.put("south carolina", "SC");
        stateAbbreviations.put("south dakota", "SD");
        stateAbbreviations.put("tennessee", "TN");
        stateAbbreviations.put("texas", "TX");
        stateAbbreviations.put("utah", "UT");
        stateAbbreviations.put("vermont", "VT");
        stateAbbreviations.put("virgin islands", "VI");
        stateAbbreviations.put("virginia", "VA");
        stateAbbreviations.put("washington", "WA");
        stateAbbreviations.put("west virginia", "WV");
        stateAbbreviations.put("wisconsin", "WI");
        stateAbbreviations.put("wyoming", "WY");
        stateAbbreviations.put("yukon territory", "YT");
    }

    /**
     * The pattern gives 24-hour time first, then month.day and a two-digit year, in the default
     * locale. The instance is static and shared.
     */
    final static public SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss MM.dd.yy");

    /**
     * Method returns statistics of JVM memory usage.
     *
     * @return long[0]: (total - free)
     * long[1]: total
     * long[2]: max
     */
    public static long[] getMemoryUsage() {
        long[] stats = new long[3];

        Runtime runtime = Runtime.getRuntime();
        // Used memory is the heap currently reserved minus its free part. maxMemory is the ceiling
        // the heap may grow to.
        stats[0] = runtime.totalMemory() - runtime.freeMemory();
        stats[1] = runtime.totalMemory();
        stats[2] = runtime.maxMemory();

        return stats;
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns up to date diagnostic info including app, OS and device settings info.
     */
    public static String buildDiagnosticInfo(Context context) {
        StringBuilder diagnosticInfo = new StringBuilder();

        // Only the last decimal digit of the stored restriction value is reported. For example, a
        // stored value of 23 gives 3.
        int bgRestCnt = AppManager.getInstance().getState().getStore().getBgDataRestrictState() % 10;

        // Each entry is key:value, and boolean checks are written as 1 or 0. The battery figure is
        // -1 when no battery broadcast is available, and otherwise the truncated percent.
        diagnosticInfo.append("ver:").append(DeviceInfo.getAppVersion()).
                       append(",os:").append(Build.VERSION.RELEASE).
                       append(",battery:").append(getBatteryPercent(context)).
                       append(",use_cellular:").append(NetworkUtils.isCellularConnected(context) ? 1 : 0).
                       append(",WIFI_state:").append(NetworkUtils.isWifiConnected(context) ? 1 : 0).
                       append(",locale:").append(AppManager.getInstance().getContext().getResources().getConfiguration().locale).
                       append(",gps:").append(isGpsEnabled(context) ? 1 : 0).
                       append(",net:").append(isNetworkLocationEnabled(context) ? 1 : 0).
                       append(",psm:").append(getPowerSavingMode(context)).
                       append(",bg_rest:").append(bgRestCnt).
                       append(",loc_per:").append(PermissionManager.hasLocationPermission(context) ? 1 : 0).
                       append(",phone_per:").append(PermissionManager.hasPhonePermission(context) ? 1 : 0);
        // The hosting app's version name is added only in SDK mode, after all the other fields.
        if (SdkConfig.getInstance().isSdkMode()) {
            diagnosticInfo.append(",hosting_app_ver:").append(DeviceInfo.getVersionName(context));
        }
        return diagnosticInfo.toString();
    }

    /**
     * Returns next monitor scheduled start time for current app.
     *
     * @return next monitor scheduled start time in milliseconds
     */
    public static long getNextScheduleTime() {
        long scheduledTime;
        // with a pending trip check again in 1 hour
        if (TripRecorderService.getPendingTrip() == null) {
            long lastMonitorRunTime = AppManager.getInstance().getState().getStore().getLastLocationTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastMonitorRunTime);
            // after app install lastRunTime is zero value, so avoid immediate
            // monitor start up on newly installed app by intentional delay;
            // same when the last run was at 9 o'clock
            if (lastMonitorRunTime == 0 ||
                    (calendar.get(Calendar.HOUR_OF_DAY) == 9)) {
                scheduledTime = System.currentTimeMillis() + 4 * 60 * 60 * 1000; // 4 hours in future
            } else {
                // set alarm for the next day morning
                final Calendar nextDay = Calendar.getInstance();
                nextDay.setTime(new Date());
                nextDay.add(Calendar.DAY_OF_YEAR, 1);
                nextDay.set(Calendar.HOUR_OF_DAY, 9);
                nextDay.set(Calendar.MINUTE, 0);
                scheduledTime = nextDay.getTimeInMillis();
            }
        } else {
            // A pending trip always gives a retry 3,600,000 ms (1 hour) from now, whatever the
            // last run time was.
            scheduledTime = System.currentTimeMillis() + 60 * 60 * 1000; // 1 hour in future
        }
        return scheduledTime;
    }

    @SuppressWarnings ("ResourceType")
    public static String getPowerSavingMode(Context context) {
        // Vendor-specific system settings are tried in a fixed order, and the first non-empty
        // value wins. The global low_power key is tried last, only on API 17 and above. The raw
        // setting string is returned as stored, or "unknown" if none is set.
        String mode = Settings.System.getString(context.getContentResolver(), "powersaving_switch");
        if (TextUtils.isEmpty(mode)) {
            mode = Settings.System.getString(context.getContentResolver(), "psm_switch");
        }
        if (TextUtils.isEmpty(mode)) {
            mode = Settings.System.getString(context.getContentResolver(), "user_powersaver_enable");
        }
        if (TextUtils.isEmpty(mode)) {
            mode = Settings.System.getString(context.getContentResolver(), "power_save_enabled");
        }
        if (TextUtils.isEmpty(mode)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mode = Settings.Global.getString(context.getContentResolver(), "low_power");
            }
        }
        if (TextUtils.isEmpty(mode)) {
            mode = "unknown";
        }
        return mode;
    }

    public static String toStateAbbreviation(final String state) {
        if (state != null) {
            // Lowercasing with Locale.US keeps the lookup independent of the device language. For
            // example, "New York" gives "NY", a name not in the map comes back unchanged, and null
            // returns null.
            final String abbr = stateAbbreviations.get(state.toLowerCase(Locale.US));
            if (abbr != null) {
                return abbr;
            } else {
                return state;
            }
        }

        return state;
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    /**
     * Send app launch bi-event once after SDK being initialized.
     *
     * @param source launch source
     */
    public static void reportAppLaunch(int source) {
        // The launch flag is cleared before the event is sent, so each time the flag is set it
        // produces at most one app_launch event. If the SDK is not initialized yet, the flag stays
        // set for a later call.
        if (DrivewaySDKInterpreter.isInitialized()) {
            if (AppManager.getInstance().getState().getStore().isAppLaunchFlag()) {
                AppManager.getInstance().getState().getStore().setAppLaunchFlag(false);
                EventLogger.getInstance().reportEventWithMessage(EventType.app_launch, String.valueOf(source));
            }
        }
    }

    public static synchronized void scheduleStartBroadcast(Context context, long delayMillis) {
        Intent intent = new Intent("startSP_CH");
        intent.putExtra("ex_p_name", context.getPackageName());
        // Request code 0 with no flags gives back the same PendingIntent for this action each
        // time, because extras do not count when intents are compared. A repeated call therefore
        // moves the one pending alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The trigger time uses elapsedRealtime to match ELAPSED_REALTIME_WAKEUP, as scheduleAlarm
        // requires.
        scheduleAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                      SystemClock.elapsedRealtime() + delayMillis,
                      pendingIntent, context);
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();


        String connectedNetwork = "none";

        // No active network, or one that is not connected, reports "none". Types other than
        // mobile, Wi-Fi and Bluetooth are reported as the number of their ConnectivityManager type
        // constant.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    connectedNetwork = "cellular";
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    connectedNetwork = "wi-fi";
                    break;

                case ConnectivityManager.TYPE_BLUETOOTH:
                    connectedNetwork = "bluetooth";
                    break;
                default:
                    connectedNetwork = String.valueOf(activeNetwork.getType());
                    break;
            }
        }

        return connectedNetwork;
    }

    public static String getBluetoothStatus() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String status = "disabled";
        // A missing or switched-off adapter reports "disabled". The "connected" text appears only
        // when a device with a non-empty address is saved in the store, which reflects the saved
        // setting rather than a live link.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            status = "enabled";
            BTDeviceData settingsBtDevice = AppManager.getInstance().getState().getStore().getBtDeviceData();
            if (settingsBtDevice != null && settingsBtDevice.getAddress().length() > 0) {
                status = "connected to bt-id:" + settingsBtDevice.getAddress();
            }
        }
        return status;
    }

    public static int getChargingStatus(Context context) {
        // Registering a null receiver for the sticky battery broadcast just returns its last
        // intent, without registering anything.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Only charging or full counts as 1. Discharging, not charging, unknown, or a missing
            // intent all give 0.
            if (status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL) {
                return 1;
            }
        }
        return 0;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locman = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        try {
            // Any exception from the provider query is swallowed, and the provider is treated as
            // disabled. The same holds for the network provider below.
            gpsEnabled = locman.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        return gpsEnabled;
    }

    public static boolean isNetworkLocationEnabled(Context context) {
        LocationManager locman = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean netEnabled = false;
        try {
            netEnabled = locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        return netEnabled;
    }

    public static int getBatteryPercent(Context context) {
        // The cast truncates, so 57.9 becomes 57. The value is -1 when no battery intent exists,
        // and 0 when the intent lacks its level or scale.
        return (int) getBatteryLevel(context);
    }

    public static String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return context.getString(applicationInfo.labelRes);
    }

    public static boolean isBatteryOk(Context context) {
        boolean batteryOk = false;
        // While an SDK-mode drive is active the battery always counts as OK, and no battery
        // reading is made.
        boolean isSdkDrivingTrip = SdkConfig.getInstance().isSdkMode() &&
                DrivingState.getInstance().isActive();

        if (!isSdkDrivingTrip) {
            int batteryPercent = getBatteryPercent(context);
            final int minBatteryLevelToContinue = context.getResources().getInteger(SdkResourceIds.IntegerIds.min_working_bat_level);
            // Otherwise the battery is OK at or above the configured minimum, while charging or
            // full, or when the level is unknown (-1). For example, with a minimum of 15, 10%
            // discharging is not OK, but 10% charging is.
            batteryOk = (batteryPercent >= minBatteryLevelToContinue) ||
                    (getChargingStatus(context) == 1) ||
                    (batteryPercent == -1);
        } else {
            batteryOk = true;
        }

        return batteryOk;
    }

    public static void updateBatteryState(final Context context) {
        // Runs only outside SDK mode and acts only on transitions. Not OK to OK calls onBatteryOk
        // and logs app_battery_normal, and OK to not OK calls onBatteryLow and logs
        // app_battery_low. Repeated calls with the same verdict do nothing beyond the reading.
        if (!SdkConfig.getInstance().isSdkMode()) {
            final boolean batteryOk = SystemUtils.isBatteryOk(context.getApplicationContext());
            final boolean wasBatteryOk = AppManager.getInstance().getState().getStore().wasBatteryOk();
            if (batteryOk) {
                if (!wasBatteryOk) {
                    // Battery state changed to ok: level is above minimum,
                    // charging is in progress or level is unknown
                    TripRecorderService.onBatteryOk(context.getApplicationContext());
                    EventLogger.getInstance().reportEvent(EventType.app_battery_normal);
                }
            } else {
                if (wasBatteryOk) {
                    TripRecorderService.onBatteryLow(context.getApplicationContext());
                    EventLogger.getInstance().reportEvent(EventType.app_battery_low);
                }
            }

            // The new verdict is saved only when it changed. The next call then compares against
            // it, so each transition is reported once.
            if (wasBatteryOk != batteryOk) {
                AppManager.getInstance().getState().getStore().setBatteryOk(batteryOk);
            }
        }
    }

    public static double truncateTo6Decimals(double value) {
        // Truncates toward zero at six decimal places. For example, 12.3456789 becomes 12.345678.
        return ((long) (value * 1e6)) / 1e6;
    }

    public static double roundToDecimals(float value, int places) {
        double scale = Math.pow(10, places);
        // Adding 0.5 before the cast rounds half up for positive values. For example, 1.25f with 1
        // place gives 12.5 + 0.5 = 13, so 1.3.
        return ((long) (value * scale + 0.5)) / scale;
    }

    public static double truncateTo2Decimals(double value) {
        // Truncates at two decimal places. For example, 2.999 becomes 2.99.
        return ((long) (value * 100)) / 100.0;
    }

    public static float getBatteryLevel(Context context) {
        // Returns -1 when no battery intent is available, 0 when the intent lacks level or scale,
        // and otherwise level / scale * 100. For example, level 45 on scale 50 gives 90.0.
        float res = -1f;

        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            res = 0;
            if (level != -1 && scale != -1) {
                res = ((float) level / (float) scale) * 100.0f;
            }
        }
        return res;
    }

    /**
     * Haversine distance on a sphere with a radius of 3958.75 miles, converted at 1609 m per mile.
     * For example, one degree of latitude gives about 69.09 miles, or about 111,170 m.
     */
    public static double distanceMeters(final LatLng point1, final LatLng point2) {
        final double EARTH_RADIUS_MILES = 3958.75;
        double earthRadius = EARTH_RADIUS_MILES; // in miles

        double dLat = Math.toRadians(point2.latitude - point1.latitude);
        double dLng = Math.toRadians(point2.longitude - point1.longitude);

        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);

        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(point1.latitude)) * Math.cos(Math.toRadians(point2.latitude));

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        double dist = earthRadius * c;

        final int METERS_IN_MILE = 1609;

        return dist * METERS_IN_MILE; // output distance, in meters
    }

    public static LatLng destinationPoint(final LatLng origin, final LatLng dest, double distance) {
        // fraction is the requested metres divided by the haversine distance. For example, half
        // the distance gives 0.5, the midpoint along the great circle. Values above 1 go past
        // dest, and negative values go behind origin. Identical points make the divisor 0, so the
        // fraction is not finite and no usable point results.
        double fraction = distance / distanceMeters(origin, dest);

        double originLat = Math.toRadians(origin.latitude);
        double originLng = Math.toRadians(origin.longitude);

        double destLat = Math.toRadians(dest.latitude);
        double destLng = Math.toRadians(dest.longitude);

        double fromLat = originLat;
        double fromLng = originLng;
        double toLat = destLat;
        double toLng = destLng;
        double dLng = toLng - fromLng;
        // The angular distance here comes from the spherical law of cosines, in radians. It does
        // not depend on the earth radius, so scaling it by fraction picks the angular position
        // along the arc.
        double angDist = Math.acos(Math.sin(fromLat) * Math.sin(toLat) + Math.cos(fromLat)
                * Math.cos(toLat) * Math.cos(dLng));

        // The initial bearing from origin toward dest, measured clockwise from north, in radians.
        double trueCourse = Math.atan2(
                Math.sin(dLng) * Math.cos(toLat),
                Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat)
                        * Math.cos(toLat) * Math.cos(dLng));

        double angDist1 = fraction * angDist;
        // The standard destination-point formulas, starting from origin and following the initial
        // bearing for fraction of the angular distance.
        double lat2 = Math.asin(Math.sin(fromLat) * Math.cos(angDist1)
                + Math.cos(fromLat) * Math.sin(angDist1) * Math.cos(trueCourse));

        double lon2 = fromLng
                + Math.atan2(Math.sin(trueCourse) * Math.sin(angDist1)
                * Math.cos(fromLat), Math.cos(angDist1) - Math.sin(fromLat)
                * Math.sin(lat2));

        lat2 = Math.toDegrees(lat2);
        lon2 = Math.toDegrees(lon2);

        // Latitude is clamped to ±90. Longitude is wrapped into (-180, 180], so for example 190
        // becomes -170.
        if (lat2 > 90.0)  lat2 = 90.0;
        if (lat2 < -90.0) lat2 = -90.0;

        while (lon2 > 180.0)  lon2 -= 360.0;
        while (lon2 <= -180.0) lon2 += 360.0;

        return new LatLng(lat2, lon2);
    }

    public static void deleteOldFiles() {
        try {
            // The store lists its files for these prefixes. Each listed file whose last
            // modification is more than 30 days ago is deleted, and the result is logged as a
            // debug event.
            String[] prefixes = new String[]{"_drv_pass", "_extr", "_hf"};
            String[] filenames = AppManager.getInstance().getState().getStore().listFiles(prefixes);
            for (String curFile : filenames) {
                String filename = AppManager.getInstance().getState().getStore().getFilePath(curFile);
                File f = new File(filename);
                // 30 days is 2,592,000,000 ms, which is more than the int maximum, so every factor
                // is a long. A file that no longer exists has lastModified 0, counts as old, fails
                // to delete and is logged.
                if (System.currentTimeMillis() - f.lastModified() > 30L * 24L * 3600L * 1000L) {
                    if (!f.delete()) {
                        EventLogger.getInstance().reportEventWithMessage(EventType.debug, "Can't delete file: " + f.getAbsolutePath());
                    } else {
                        EventLogger.getInstance().reportEventWithMessage(EventType.debug, "Deleted old file: " + f.getAbsolutePath());
                    }
                }
            }
        } catch (Exception ex) {
            EventLogger.getInstance().reportEventWithMessage(EventType.debug, "Can't delete old files, error:" + ex.getMessage());
        }
    }

    /**
     * triggerTime must be in the time base of type, elapsed realtime or wall clock.
     */
    public static void scheduleAlarm(int type, long triggerTime, PendingIntent pi, Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // API 23+ uses setAndAllowWhileIdle so the alarm can still fire in Doze. API 19–22 uses
        // setExact, and older versions use set, which is already exact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setAndAllowWhileIdle(type, triggerTime, pi);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(type, triggerTime, pi);
            } else {
                // setExact needs API 19, so older versions use set
                am.set(type, triggerTime, pi);
            }
        }
    }

    public static String readFileText(String filePath) throws IOException {
        StringBuilder text = new StringBuilder();

        // FileReader uses the platform default charset.
        BufferedReader br = new BufferedReader(new FileReader(filePath));
        String line = br.readLine();
        // Lines are joined with '\n' only, so the original line endings (including \r\n) and any
        // trailing newline are dropped. For example, "a\nb\n" gives "a\nb", and an empty file
        // gives "".
        text.append(line == null ? "" : line);
        line = br.readLine();
        while (line != null) {
            text.append('\n');
            text.append(line);
            line = br.readLine();
        }
        br.close();
        return text.toString();
    }
}
