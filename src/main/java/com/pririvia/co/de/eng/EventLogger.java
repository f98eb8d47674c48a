/*
 * Buffers ping-log records (location samples and coded events) as JSON text in the app store, and
 * from time to time packs them into a ping file that is handed to DeviceInfo.processFile.
 * reportLocation and reportEventWithMessage (through writeEvent) each append one JSON object to a
 * stored string that opens with "[" and grows by comma-separated entries with no closing bracket;
 * parseEvents adds the bracket when reading. After each report, sendPingIfDue compares the stored
 * ping start time with the ping frequency, and when a ping is due uploadPing empties both buffers,
 * writes the payload to a file (zipped when possible) and records upload metadata through
 * reportFileUpload. The last location seen stays in memory and is attached to later events. The
 * single instance reads device state and broadcasts through the context given to setContext.
 */
package com.pririvia.co.de.eng;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pririvia.app.AppManager;
import com.pririvia.app.DeviceInfo;
import com.pririvia.coord.SystemUtils;
import com.pririvia.sdk.DrivewaySDKInterpreter;
import com.pririvia.sdk.SdkConfig;
import com.google.gson.Gson;

import json.map.JsonHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger {


    /**
     * Created lazily by getInstance; every caller shares this one object and its buffered state.
     */
    private static EventLogger instance;
    /**
     * Gives the readable "date" field, while "date_TS" holds the same moment in epoch
     * milliseconds; both methods that use it are synchronized on this instance.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "MM-dd-yyyy,HH:mm:ss");
    private Context context;
    /**
     * Latitude, longitude and altitude of the latest non-null location passed to reportLocation,
     * in the same truncated form written to the log; null until the first one, and copied into
     * each later event by writeEvent.
     */
    private JSONArray lastLocation;


    private EventLogger() {
        // default constructor
    }

    /**
     * Synchronized so that two threads making the first call still create only one instance.
     */
    public static synchronized EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public void setContext(Context context) {
        getInstance().context = context;
    }

    /**
     * Returns at once unless SdkConfig enables the ping logger. A null location still yields an
     * entry, with "location" set to the string "null" and accuracy 0, and the battery, charging,
     * network, GPS, network-location and Bluetooth fields are sampled at the moment of the call.
     */
    public synchronized void reportLocation(Location loc) {

        if (!SdkConfig.getInstance().isUsePingLogger()) {
            return;
        }

        try {

            // Empty string means no entries yet; otherwise the text looks like "[{...},{...}" with
            // no closing bracket.
            String locationStorage = AppManager.getInstance().getState().getStore().getPingLogLocs();
            JSONObject appEvent = new JSONObject();

            // write date
            long currentTime = System.currentTimeMillis();
            appEvent.put("date", dateFormat.format(new Date(currentTime)));
            appEvent.put("date_TS", currentTime);

            if (loc != null) {
                JSONArray coords = new JSONArray();
                coords.put(SystemUtils.truncateTo6Decimals(loc.getLatitude()));
                coords.put(SystemUtils.truncateTo6Decimals(loc.getLongitude()));
                coords.put(SystemUtils.truncateTo6Decimals(loc.getAltitude()));
                lastLocation = coords;
                new StringBuilder().append("[").append(loc.getLatitude())
                        .append(",").append(loc.getLongitude()).append(",")
                        .append(loc.getAltitude()).append("]");
                appEvent.put("location", coords);
                // The cast drops the fraction, so an accuracy of 12.7 metres is logged as 12.
                appEvent.put("accuracy", (int) loc.getAccuracy());
            } else {
                appEvent.put("location", "null");
                appEvent.put("accuracy", 0);
            }
            appEvent.put("batLevel",
                    SystemUtils.getBatteryPercent(context));
            appEvent.put("charging",
                    SystemUtils.getChargingStatus(context));
            appEvent.put("connectionType",
                    SystemUtils.getNetworkType(context));
            // Booleans are stored as 1 or 0 rather than true or false.
            appEvent.put("GPS", SystemUtils.isGpsEnabled(context) ? 1 : 0);
            appEvent.put("netLoc",
                    SystemUtils.isNetworkLocationEnabled(context) ? 1 : 0);
            appEvent.put("BT", SystemUtils.getBluetoothStatus());

            StringBuilder newStorage = new StringBuilder(locationStorage);
            // The first entry opens the array and later ones are preceded by a comma, so after two
            // reports the buffer reads "[{a},{b}"; the "]" is only added in parseEvents.
            if (newStorage.length() == 0) {
                newStorage.append("[");
            } else {
                newStorage.append(",");
            }
            newStorage.append(appEvent.toString());
            locationStorage = newStorage.toString();
            AppManager.getInstance().getState().getStore().setPingLogLocs(locationStorage);

        } catch (JSONException e) {
            // A JSON failure drops just this entry; the finally block still runs the due check, so
            // pings keep going out.
            e.printStackTrace();
        } finally {
            sendPingIfDue();
        }
    }

    public synchronized void reportEvent(EventType event) {
        // Same as reportEventWithMessage with an empty message, so the same login and config
        // checks apply.
        reportEventWithMessage(event, "");
    }

    /**
     * Skipped unless the SDK is initialized, the user is logged in and the ping logger is enabled.
     * An app_boot event is written first and then forces an immediate ping, so it lands in that
     * ping; because sendPing resets the start time to now, the finally check that follows normally
     * finds no ping due.
     */
    public synchronized void reportEventWithMessage(EventType event,
                                                    String message) {
        if (!DrivewaySDKInterpreter.isInitialized() || !DeviceInfo.isLoggedIn()) {
            return;
        }
        if (!SdkConfig.getInstance().isUsePingLogger()) {
            return;
        }

        try {
            writeEvent(event, message);
            if (event == EventType.app_boot) {
                sendPing(System.currentTimeMillis());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            sendPingIfDue();
        }
    }

    /**
     * Also called directly by uploadPing to log file failures, which skips the login, config and
     * ping-due checks of reportEventWithMessage. Java monitors are reentrant, so the nested call
     * through reportStatusIfDue on the same thread does not block.
     */
    private synchronized void writeEvent(EventType event, String message)
            throws JSONException {
        // May write an hourly status event first, by going back through reportEventWithMessage and
        // into this method; reportStatusIfDue stores the new status time before that, so the
        // nested call does not trigger another status.
        reportStatusIfDue();
        // Read only after reportStatusIfDue returns, so a status entry it appended is included and
        // not overwritten by this write.
        String eventStorage = AppManager.getInstance().getState().getStore().getPingLogEvents();
        JSONObject appEvent = new JSONObject();
        StringBuilder newStorage = new StringBuilder(eventStorage);
        // write date
        long currentTime = System.currentTimeMillis();
        appEvent.put("date", dateFormat.format(new Date(currentTime)));
        appEvent.put("date_TS", currentTime);
        appEvent.put("eventId", event.getCode());
        appEvent.put("message", message);

        // Events keep only the last known position; before any location report the field is left
        // out entirely.
        if (lastLocation != null) {
            appEvent.put("location", lastLocation);
        }

        if (newStorage.length() == 0) {
            newStorage.append("[");
        } else {
            newStorage.append(",");
        }
        newStorage.append(appEvent.toString());
        eventStorage = newStorage.toString();

        AppManager.getInstance().getState().getStore().setPingLogEvents(eventStorage);
        // the same line for the log screen (ToolsScreen)
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("worker_log").putExtra("message", event + " " + message));
    }

    /**
     * Fires at most once per hour: with the last status at t = 0 ms, a call at 3,600,001 ms
     * reports and a call at exactly 3,600,000 does not, because the test is strictly greater. A
     * stored time of 0 makes the first call report.
     */
    public void reportStatusIfDue() {
        if (SdkConfig.getInstance().isUsePingLogger()) {
            long lastReportTime = AppManager.getInstance().getState().getStore().getLastStatusReportTime();
            // 1 report per hour
            if ((System.currentTimeMillis() - lastReportTime) > 60 * 60 * 1000) {
                AppManager.getInstance().getState().getStore().setLastStatusReportTime(System.currentTimeMillis());
                reportStatus(null);
            }
        }
    }

    /**
     * Unlike reportStatusIfDue this ignores the hourly limit and leaves the stored status time
     * unchanged.
     */
    public void reportStatusWithNote(String note) {
        reportStatus(note);
    }

    /**
     * The message is the optional note, a space, then the battery level; an empty or null note
     * gives just the level.
     */
    private void reportStatus(String note) {
        if (DeviceInfo.isLoggedIn() && SdkConfig.getInstance().isUsePingLogger()) {
            StringBuilder message = new StringBuilder();
            if (!TextUtils.isEmpty(note)) {
                message.append(note).append(" ");
            }
            message.append(SystemUtils.getBatteryLevel(context));
            reportEventWithMessage(EventType.app_periodic_status,
                    message.toString());
        }
    }

    /**
     * Used for both the event and the location buffers. Appending "]" turns "[{a},{b}" into a
     * parseable array; text that still fails to parse yields an empty array instead of aborting
     * the upload.
     */
    private JSONArray parseEvents(String eventStorage) {
        JSONArray eventArray;
        try {
            String eventsStr = new StringBuilder(eventStorage).append("]")
                    .toString();
            eventArray = new JSONArray(eventsStr);
        } catch (JSONException e) {
            e.printStackTrace();
            eventArray = new JSONArray();
        }
        return eventArray;
    }

    /**
     * Builds the payload from both buffers (an empty buffer becomes an empty array), the device
     * parameter map and the session name as "format_ver". The file name uses the stored ping start
     * time, which sendPing only replaces after this returns, so a ping started at 5000 becomes
     * "ping_5000.txt" or "ping_5000.zip".
     */
    private void uploadPing() {

        HashMap<String, Object> params = new HashMap<>();
        String eventStorage = AppManager.getInstance().getState().getStore().getPingLogEvents();

        if (eventStorage.length() != 0) {
            JSONArray savedEvents = parseEvents(eventStorage);
            params.put("app_events", savedEvents);
        } else {
            params.put("app_events", new JSONArray());
        }

        String locationStorage = AppManager.getInstance().getState().getStore().getPingLogLocs();

        if (locationStorage.length() != 0) {
            JSONArray savedCoordinates = parseEvents(locationStorage);
            params.put("user_locations", savedCoordinates);
        } else {
            params.put("user_locations", new JSONArray());
        }

        params.put("phoneData", DeviceInfo.buildParamMap());
        params.put("format_ver",
                AppManager.getInstance().getState().getSession().getName());
        String jsonContent = JsonHelper.toJson(params);
        // SDK mode writes the zip straight from the JSON text; otherwise a .txt file is written
        // first and then zipped.
        boolean useOnlyJsonStorage = SdkConfig.getInstance().isSdkMode();
        if (useOnlyJsonStorage) {
            if (jsonContent != null) {
                String generatedPingFileName = "ping_"
                        + AppManager.getInstance().getState().getStore().getPingStartTime();
                String zippedFileName = generatedPingFileName + ".zip";
                // Buffers are emptied before the file is written, so entries reported from here on
                // belong to the next ping whatever the write result.
                AppManager.getInstance().getState().getStore().setPingLogEvents("");
                AppManager.getInstance().getState().getStore().setPingLogLocs("");
                if (AppManager.getInstance().getState().getStore().writeZippedJson(jsonContent,
                        generatedPingFileName)) {
                    reportFileUpload(
                            zippedFileName, AppManager.getInstance().getState().getSettings().getPingFrequency());
                    DeviceInfo.processFile(zippedFileName, context);
                } else {
                    try {
                        // The failure is logged through writeEvent directly, which has no ping-due
                        // check, so this cannot start another upload from inside this one.
                        writeEvent(EventType.ping_file_create_failed,
                                "cant create zip");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (jsonContent != null) {
                String generatedPingFileName = "ping_"
                        + AppManager.getInstance().getState().getStore().getPingStartTime();
                String pingFileName = generatedPingFileName + ".txt";
                AppManager.getInstance().getState().getStore().setPingLogEvents("");
                AppManager.getInstance().getState().getStore().setPingLogLocs("");
                if (AppManager.getInstance().getState().getStore().writeFile(pingFileName,
                        jsonContent, false)) {
                    String zippedFileName = generatedPingFileName + ".zip";
                    // On zip success the .txt is deleted and the zip is processed with metadata;
                    // if zipping fails the plain .txt is processed and no metadata is saved.
                    if (AppManager.getInstance().getState().getStore().zipFiles(
                            new String[]{pingFileName}, zippedFileName)) {
                        reportFileUpload(
                                zippedFileName, AppManager.getInstance().getState().getSettings().getPingFrequency());
                        AppManager.getInstance().getState().getStore().deleteFile(pingFileName);
                        DeviceInfo.processFile(zippedFileName, context);
                    } else {
                        // in case zip file not created
                        DeviceInfo.processFile(pingFileName, context);
                    }
                } else {
                    try {
                        writeEvent(EventType.ping_file_create_failed, "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    private synchronized void sendPingIfDue() {
        // A stored value of 0 means no ping period has begun; any other value is the start of the
        // current period in epoch milliseconds.
        long lastPingTimeStamp = AppManager.getInstance().getState().getStore().getPingStartTime();
        long currentTimeStamp = System.currentTimeMillis();
        if (lastPingTimeStamp == 0) {
            // First call only starts the clock and sends nothing.
            AppManager.getInstance().getState().getStore().setPingStartTime(currentTimeStamp);
        } else {
            // a stored time of -1000 makes the ping due right away
            if (lastPingTimeStamp == -1000L || (currentTimeStamp - lastPingTimeStamp) >= (AppManager.getInstance().getState().getSettings()
                    .getPingFrequency()) * 1000) {
                // Frequency is in seconds: with frequency 900 and a start at 10,000 ms, a call at
                // 910,000 ms sees 900,000 ≥ 900 × 1000 and sends.
                sendPing(currentTimeStamp);
            }
        }
    }

    private void sendPing(long currentTimeStamp) {
        // Upload runs before the start time is updated, so the file is named after the period
        // being closed.
        uploadPing();
        AppManager.getInstance().getState().getStore().setPingStartTime(currentTimeStamp);
    }

    /**
     * fileUploadDuration receives the ping frequency. All values are stored as strings in a JSON
     * map and saved under the bare file name, the text after the last "/": "dir/ping_5000.zip"
     * gives "ping_5000.zip", and a name without "/" is kept whole because lastIndexOf returns -1.
     */
    private void reportFileUpload(String zipFileName, int fileUploadDuration) {
        HashMap<String, String> postParams = new HashMap<>();
        String imei = DeviceInfo.getOrCreateDeviceId();
        int uid = AppManager.getInstance().getState().getStore().getUserId();
        int appType = AppManager.getInstance().getState().getSession().getPriority();
        String osVersion = Build.VERSION.RELEASE;
        String appVersion = DeviceInfo.getAppVersion();
        int appBuild = DeviceInfo.getAppBuild();
        postParams.put("crc_code", AppManager.getInstance().getState().getStore()
                .getFileCrc(zipFileName, false));
        postParams.put("id", String.valueOf(uid));
        postParams.put("application_type", String.valueOf(appType));
        postParams.put("OS", "Android");
        postParams.put("OSVersion", osVersion);
        postParams.put("appVer", appVersion);
        postParams.put("appBuild", String.valueOf(appBuild));
        postParams.put("duration", String.valueOf(fileUploadDuration));
        postParams.put("IMEI", imei);
        String metadataJson = new Gson().toJson(postParams);
        String fileNameOnly = zipFileName.substring(zipFileName
                .lastIndexOf("/") + 1);
        AppManager.getInstance().getState().getStore().saveFileMetadata(fileNameOnly, metadataJson);
    }

    /**
     * Each code is the "eventId" written into the log. Codes have gaps and do not follow
     * declaration order (bt_connected is 40 but declared after 80), so getCode must be used rather
     * than ordinal().
     */
    public enum EventType {
        app_launch(0),

        app_upgrade(1),

        app_boot(2),

        app_shut(3),

        app_crash(4),

        files_queue_list_inconsistency(5),

        debug(6),

        trip_stop_manual(7),

        trip_stop(8),

        trip_start(9),

        speed_start(10),

        speed_start_dist(11),

        speed_prolong_seq(12),

        speed_stop_no_loc_fetch(13),

        speed_stop_false_alarm(14),

        speed_stop_trip_started(15),

        speed_stop_checking(16),

        polling_cur_geo_upd(17),

        polling_end_geo_upd(18),

        trip_end_geo_upd(19),

        speed_cur_geo_upd(20),

        app_first_launch(21),

        geo_action_first_launch(22),

        geo_action_upgrade_app(23),

        geo_action_reg_end_upon_boot(24),

        geo_action_reg_cur_upon_boot(25),

        geo_action_f_loc_upd_or_readding(26),

        geo_callback_add_error(27),

        geo_callback_added(28),

        geo_callback_removed(29),

        geo_callback_remove_error(30),

        geo_callback_connection_error(31),

        geo_happened_trip_detection_suspended(32),

        ping_file_create_failed(33),

        app_error(34),

        app_gpls_error(35),

        polling_fetch_err(36),

        file_wrong_size(37),

        app_lost_net_loc(38),

        app_login_error(39),

        app_login_request(46),

        app_login_success(47),

        app_gps_disabled(52),

        app_gps_enabled(53),

        geo_transition(54),

        app_battery_low(59),

        app_periodic_status(60),

        app_create_trail(62),

        app_low_memory(65),

        app_disable_net_loc(70),

        app_disable_data(71),

        app_disable_wifi(72),

        app_enable_net_loc(73),

        app_enable_data(74),

        app_enable_wifi(75),

        file_upload_ok(78),

        file_upload_failed(79),

        gpls_error(80),

        bt_connected(40),

        config_request(89),

        display_state_changed(91),

        server_request_fail(93),

        app_battery_normal(95),

        pause_trip_detection(96),

        negative_time_offset(98),

        memory_status(99),

        app_polling_gap(100),

        app_timezone_change(102),

        app_time_change(103),

        bg_data_restricted(107),

        phone_calls_list(110),

        termination_check(111),

        permission(114),

        invalid_score(115);

        private final int code;

        EventType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
