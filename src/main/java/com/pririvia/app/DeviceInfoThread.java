/*
 * Builds a device profile on a worker thread and stores it as JSON in the app store, then sends
 * message 1 to the optional handler. The profile combines build and telephony data, locale, Google
 * accounts, the last known location and session data. Building it also has a side effect: it saves
 * the metric or imperial unit choice into the store.
 */
package com.pririvia.app;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import json.map.JsonHelper;

public class DeviceInfoThread extends Thread {
    private Context context;
    private Handler handler;

    public DeviceInfoThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        String infoJson = buildDeviceInfo(this.context);
        AppManager.getInstance().getState().getStore().setDeviceInfo(infoJson);
        if (this.handler != null) {
            this.handler.sendEmptyMessage(1);
        }
    }

    private String buildDeviceInfo(Context context) {
        List<String> accounts = DeviceInfo.getGoogleAccounts(context);
        // The first Google account is used as the preferred email only if it passes
        // DeviceInfo.isValidEmail; otherwise the value is "".
        String prefAddr = "";
        if (accounts.size() > 0) {
            prefAddr = accounts.get(0);
        }
        if (!DeviceInfo.isValidEmail(prefAddr)) {
            prefAddr = "";
        }
        // Includes the time zone name, for example "_UTC" at the end.
        String date = new SimpleDateFormat("MM-dd-yyyy,HH:mm:ss_zzz").format(new Date());
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String finger = Build.FINGERPRINT;
        String prod = Build.PRODUCT;
        String ver = Build.VERSION.RELEASE;
        String id = DeviceInfo.getOrCreateDeviceId();
        String appVer = DeviceInfo.getAppVersion();
        String build = String.valueOf(DeviceInfo.getAppBuild());
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager.getNetworkOperatorName();
        String phoneType;
        // Any phone type other than GSM, CDMA or NONE is reported as "SIP".
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            phoneType = "GSM";
        } else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            phoneType = "CDMA";
        } else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneType = "NONE";
        } else {
            phoneType = "SIP";
        }

        String country = manager.getNetworkCountryIso();
        String locale = context.getResources().getConfiguration().locale.getDisplayName();
        String display = context.getResources().getDisplayMetrics().toString();
        // The full account list goes under "emails", while pref_email holds only the validated
        // first entry.
        List<String> emails = DeviceInfo.getGoogleAccounts(context);

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("testing", AppManager.getInstance().getState().getSession().getMode());
        AppManager.getInstance().getState().getSession().getPriority();
        result.put("updtdate", date);
        result.put("brand", brand);
        result.put("model", model);
        result.put("product", prod);
        result.put("phonetype", phoneType);
        // Always empty; no phone number is read.
        result.put("phonenum", "");
        result.put("country", country);
        result.put("carrier", operator);
        result.put("locale", locale);
        result.put("displaymetrics", display);
        result.put("emails", emails);
        result.put("pref_email", prefAddr);

        JSONObject driverData = AppManager.getInstance().getState().getSession().toJson();
        // driverData is added only when the session returns JSON.
        if (driverData != null) {
            result.put("driverData", driverData);
        }

        Location location = DeviceInfo.getLastKnownLocation(context);
        // Empty when there is no location; otherwise it holds latitude, longitude and altitude as
        // strings, in that order.
        LinkedList<String> list = new LinkedList<String>();
        if (location != null) {
            list.add("" + location.getLatitude());
            list.add("" + location.getLongitude());
            list.add("" + location.getAltitude());
        }
        result.put("updtloc", list);

        String language = context.getResources().getConfiguration().locale.getISO3Language();
        String countryCode = context.getResources().getConfiguration().locale.getISO3Country().toString();

        String unit;
        boolean metric;
        // GSM phones decide units from the network country ISO alone. Other phone types need both
        // the network ISO and the locale's ISO3 country to be outside US and CA to count as
        // metric. For example, network "us" gives Imperial, stored as 1, and so does a locale
        // country of "USA" or "CAN".
        if (phoneType == "GSM") {
            metric = !country.contains("US") && !country.contains("CA") && !country.contains("us") && !country.contains("ca");
        } else {
            metric = !country.contains("US") && !country.contains("CA") && !country.contains("us") && !country.contains("ca") &&
                    !countryCode.equalsIgnoreCase("USA") && !countryCode.equalsIgnoreCase("CAN");
        }
        unit = metric ? "Metric" : "Imperial";
        // The store gets 0 for metric and 1 for imperial, matching the "Units" text below.
        int units = metric ? 0 : 1;
        AppManager.getInstance().getState().getStore().setUnitsImperial(units);

        result.put("Units", unit);
        result.put("Lang", language);
        // These are fixed defaults: uploads allowed, one email per week, and empty personal
        // fields.
        result.put("AllowUpldLocData", "1");
        result.put("NumEmailsPerWeek", "1");
        result.put("fname", "");
        result.put("lname", "");
        result.put("age", "");
        result.put("birthDate", "");
        result.put("twitter", "");
        result.put("facebook", "");

        return JsonHelper.toJson(result);
    }
}
