/*
 * Persists the driver app's local data. Simple settings and timestamps go into the inherited prefs
 * under fixed keys, and tips content goes into secureStore. Trip summaries are read through the
 * superclass trip lookup. Odometer photos are JPEG files in the public Pictures directory:
 * getOdometerPhotoFile names a file, listOdometerPhotos finds such files by name, and
 * saveSnapshotMetadata stores a JSON description of one photo as a local value keyed by its file
 * name.
 */
package com.pririvia.bestdriver.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.pririvia.app.AppManager;
import com.pririvia.app.DeviceInfo;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.app.data.EnrollmentData;
import com.pririvia.bestdriver.app.data.TripSummary;
import com.pririvia.io.storage.PrefStore;
import com.pririvia.v3.model.BaseTripData;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DriverStore extends PrefStore {

    public final static String TAG = DriverStore.class.getCanonicalName();

    /**
     * Delegates to loadTrip, so callers of the base type receive a TripSummary.
     */
    @Override
    public BaseTripData getBaseTrip(long tripId) {
        return loadTrip(tripId);
    }

    public DriverStore(Context context) {
        super(context);
    }

    public void setLastTripTime(long time) {
        prefs.putLong("last_trip_t", time);
    }
    
    @Override
    public boolean putSecureString(String key, String value, boolean withProtection) {
        return secureStore.putString(key, value, withProtection);
    }
    
    @Override
    public void setUserId(int userId) {
        prefs.putInt("user_id", userId);
    }

    public void setSnapshotScheduleTime(long time) {
        prefs.putLong("p_ru_sn_sch_ti", time);
    }

    public long getSnapshotScheduleTime() {
        return prefs.getLong("p_ru_sn_sch_ti", 0L);
    }

    public void setSnapshotNotifyTime(long time) {
        prefs.putLong("p_ru_sn_sho_no_ti", time);
    }

    public long getSnapshotNotifyTime() {
        return prefs.getLong("p_ru_sn_sho_no_ti", 0L);
    }

    public void setSessionCarVin(String vin) {
        prefs.putString("p_ru_se_ca_vi", vin);
    }

    public String getSessionCarVin() {
        return prefs.get("p_ru_se_ca_vi");
    }

    /**
     * Returns null when nothing was saved, when the saved text is empty, or when it is not valid
     * JSON for EnrollmentData; a parse error is printed rather than thrown.
     */
    public EnrollmentData getEnrollmentData() {
        EnrollmentData result = null;
        String saved = prefs.get("p_ru_enr_da");
        if (!TextUtils.isEmpty(saved)) {
            try {
                result = gson.fromJson(saved, EnrollmentData.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Serialized with the inherited gson, so getEnrollmentData can read it back from the same key.
     */
    public void setEnrollmentData(EnrollmentData data) {
        prefs.putString("p_ru_enr_da", gson.toJson(data));
    }

    /**
     * The fixed prefix keeps caller keys apart from the other pref keys in this class;
     * saveSnapshotMetadata uses a photo's file name as the key.
     */
    public void setLocalValue(String key, String val) {
        prefs.putString("p_ru_l_ca_va_p_" + key, val);
    }

    public String getLocalValue(String key) {
        return prefs.get("p_ru_l_ca_va_p_" + key);
    }

    public long getLastTripTime() {
        return prefs.getLong("last_trip_t", 0L);
    }

    public boolean isWizardDone() {
        return prefs.getBoolean("wiz_do", false);
    }

    public void setWizardDone(boolean val) {
        prefs.putBoolean("wiz_do", val);
    }
    
    public TripSummary loadTrip(long tripId) {
        return (TripSummary) super.getTrip(tripId, TripSummary.class);
    }

    public void setLastVersion(String version) {
        prefs.putString("lo_ver", version);
    }
    
    /**
     * Returns an empty string until a version has been stored.
     */
    public String getLastVersion() {
        return prefs.getString("lo_ver", "");
    }

    @Override
    public void setTipsLastUpdate(long time) {
        prefs.putLong("p_ti_l_u_ti", time);
    }
    
    @Override
    public long getTipsLastUpdate() {
        return prefs.getLong("p_ti_l_u_ti", 0L);
    }
    
    @Override
    public InputStream getTipsStream() {
        return secureStore.openStream("p_ti_k", false);
    }
    
    /**
     * Stored as bytes in the platform default charset under the same key that getTipsStream opens,
     * so the stream returns exactly these bytes.
     */
    @Override
    public boolean setTips(String tips) {
        return secureStore.putBytes("p_ti_k", tips.getBytes(), false);
    }

    @Override
    public void setTipsVersion(int val) {
        prefs.putInt("p_ti_v_k", val);
    }
    
    @Override
    public int getTipsVersion() {
        return prefs.getInt("p_ti_v_k", 0);
    }

    public long getLastWifiDisconnectTime() {
        return prefs.getLong("la_wi_di_t", 0L);
    }
    
    public void setLastWifiDisconnectTime(long timestamp) {
        prefs.putLong("la_wi_di_t", timestamp);
    }

    /**
     * Uses the Pictures directory itself, because the child name is empty. It creates the
     * directory if it is missing and returns null if it cannot be created.
     */
    public File getPhotoDirectory() {
        File imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "");

        if (!imageDir.exists() && !imageDir.mkdirs()) {
            return null;
        }
        return imageDir;
    }

    /**
     * Only builds the path and creates no file. For example, timestamp 1500 gives
     * Pictures/CAPTURED_ODO_1500.jpg. Returns null when the photo directory is unavailable.
     */
    public File getOdometerPhotoFile(long timestamp) {
        File picturePath = null;
        File photoDir = getPhotoDirectory();
        if (photoDir != null) {
            String fileName = "CAPTURED_ODO_" + String.valueOf(timestamp) + ".jpg";
            picturePath = new File(photoDir.getPath() + "/" + fileName);
        }

        return picturePath;
    }

    public List<String> listOdometerPhotos() {
        List<String> result = new LinkedList<String>();
        File photoDir = getPhotoDirectory();
        if (photoDir != null) {
            String[] fileList = photoDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Matches names that contain both substrings anywhere, so it is looser than a
                    // strict prefix and suffix check.
                    return name.contains("CAPTURED_ODO_") && name.contains(".jpg");
                }
            });

            // File.list returns null on an I/O error; in that case the result stays empty rather
            // than failing.
            if (fileList != null) {
                for (String fileName : fileList) {
                    result.add(photoDir.getPath() + "/" + fileName);
                }
            }
        }
        return result;
    }

    /**
     * Gathers photo, vehicle, user and device fields into a map of strings, serializes it as one
     * JSON object and stores it under the photo's base file name.
     */
    public void saveSnapshotMetadata(String fileName, long timestamp, String vin, int odometer) {
        HashMap<String, String> values = new HashMap<String, String>();

        String deviceid = DeviceInfo.getOrCreateDeviceId();
        int userId = AppManager.getInstance().getState().getStore().getUserId();
        int appType = AppManager.getInstance().getState().getSession().getPriority();
        String osVersion = Build.VERSION.RELEASE;
        String appVersion = DeviceInfo.getAppVersion();
        int appBuild = DeviceInfo.getAppBuild();
        // Keeps only the part after the last slash, so "/x/CAPTURED_ODO_1500.jpg" becomes
        // "CAPTURED_ODO_1500.jpg". With no slash, -1 + 1 = 0 keeps the whole string.
        String name = fileName.substring(fileName.lastIndexOf("/") + 1);
        // Formats as month-day-year, then a comma, then 24-hour time, in the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy,HH:mm:ss");

        // The CRC is taken from the full path passed in, while the storage key below uses only the
        // base name.
        values.put("crc_code", AppManager.getInstance().getState().getStore().getFileCrc(fileName, true));
        values.put("file_name", name);
        values.put("driverGUID", AppHolder.getDriverStore().getDriverGuid());
        values.put("snapshot_ts", String.valueOf(timestamp));
        values.put("snapshot_dt", sdf.format(new Date(timestamp)));
        values.put("vin", vin);
        values.put("odometer_value", String.valueOf(odometer));
        values.put("id", String.valueOf(userId));
        values.put("application_type", String.valueOf(appType));
        values.put("OS", "Android");
        values.put("OSVersion", osVersion);
        values.put("appVer", appVersion);
        values.put("appBuild", String.valueOf(appBuild));
        values.put("IMEI", deviceid);

        Gson gson = new Gson();
        String jsonData = gson.toJson(values);

        // Saving metadata again for the same file name overwrites the earlier entry;
        // getLocalValue(name) returns the JSON.
        setLocalValue(name, jsonData);
    }

}
