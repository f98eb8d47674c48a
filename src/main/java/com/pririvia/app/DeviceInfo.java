/*
 * Static helpers that read the package info, accounts, location providers and the shared store.
 * initAppInfo must run before getAppVersion and getAppBuild return anything but the empty string
 * and 0, and buildParamMap reads those cached values together with the device id.
 * getOrCreateDeviceId and isLoggedIn both reach the store through AppManager's state, so that
 * state must be set up first; only isLoggedIn checks it for null.
 */
package com.pririvia.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import com.pririvia.io.network.files.FileUploadManager;
import com.pririvia.io.storage.PrefStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the app knows of itself and the device: versions, the device id, the signed-in state, the
 * phone data sent with every upload, and the hand-over of stored files to the upload queue.
 */
public class DeviceInfo {
    /**
     * Held while stored files are handed to the upload queue.
     */
    public static final Object LOCK = new Object();

    /**
     * Filled by initAppInfo; they keep the empty string and 0 when the package lookup fails or
     * initAppInfo never ran.
     */
    private static String appVersion = "";
    private static int appBuild;

    public static void initAppInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName == null ? "" : info.versionName;
            appBuild = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static int getAppBuild() {
        return appBuild;
    }

    /**
     * Unlike getAppVersion, this looks the version up again on every call. It gives the empty
     * string rather than null when the name is absent or the lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A random id made on first use and kept in the store.
     */
    public static synchronized String getOrCreateDeviceId() {
        PrefStore store = AppManager.getInstance().getState().getStore();
        String id = store.getUniqueId();
        // The method is synchronized on the class, so two first calls cannot each make and store a
        // different id. A stored empty id counts as absent and is replaced.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            store.setUniqueId(id);
        }
        return id;
    }

    /**
     * LinkedHashMap keeps insertion order, so the keys come out in the order they are put. The
     * IMEI entry carries the random id from getOrCreateDeviceId.
     */
    public static Map buildParamMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("OS", "Android");
        map.put("OSVersion", Build.VERSION.RELEASE);
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("appVer", getAppVersion());
        map.put("appBuild", getAppBuild());
        map.put("IMEI", getOrCreateDeviceId());
        return map;
    }

    /**
     * Without permission to read accounts, the SecurityException is swallowed and the list comes
     * back empty. It is also empty when no account of that type exists.
     */
    public static List<String> getGoogleAccounts(Context context) {
        List<String> names = new ArrayList<String>();
        try {
            for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
                names.add(account.name);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return names;
    }

    public static boolean isValidEmail(String text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * The newest last-known fix over all providers, or null.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager == null) return null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the location with the largest getTime. For example, gps at 1000 and
                // network at 2000 yields the network one. A provider that throws for lack of
                // permission is skipped, so the result may come from the others.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return best;
    }

    /**
     * Signed in once registration stored the driver's id and phone.
     */
    public static boolean isLoggedIn() {
        AppContainer state = AppManager.getInstance().getState();
        // Needs both a nonzero user id and a non-null phone. A null state reads as signed out
        // instead of throwing.
        return state != null && state.getStore().getUserId() != 0 && state.getStore().getPhone() != null;
    }

    /**
     * Hands a stored file to the upload queue.
     */
    public static void processFile(String name, Context context) {
        // Queuing is left wholly to FileUploadManager; nothing here checks that the named file
        // exists.
        FileUploadManager.enqueue(name, context);
    }
}
