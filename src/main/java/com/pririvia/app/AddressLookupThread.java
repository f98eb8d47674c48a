/*
 * Reverse-geocodes the device's last known location on a worker thread and saves the result as
 * JSON in the app store. run() reads the location, and lookupAddress asks the Geocoder for one
 * address with the US locale. lookupAddress flattens that address into a fixed set of string keys,
 * using empty strings for any missing part. run() then writes the JSON through AppManager's store
 * and tells the optional handler the outcome: code 2 when an address was stored, 3 when it was
 * not. AppManager's state must already be set, because the store is reached through
 * getInstance().getState().
 */
package com.pririvia.app;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;

import com.pririvia.coord.SystemUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import json.map.JsonHelper;

public class AddressLookupThread extends Thread {
    private Context context;
    private Handler handler;

    public AddressLookupThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Zero for both coordinates doubles as "no fix". lookupAddress skips geocoding for that
        // pair, so a missing location ends with code 3.
        double latitude = 0;
        double longitude = 0;
        Location location = DeviceInfo.getLastKnownLocation(this.context);
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        Map<String, String> valueMap = lookupAddress(latitude, longitude);
        // Stays 3 unless a non-empty map came back. An address that could not be resolved
        // therefore leaves the previously stored address untouched.
        int messageCode = 3;
        if (!valueMap.isEmpty()) {
            String addr = JsonHelper.toJson(valueMap);
            AppManager.getInstance().getState().getStore().setAddress(addr);
            messageCode = 2;
        }
        // The handler is optional; the address is still stored without it.
        if (this.handler != null) {
            this.handler.sendEmptyMessage(messageCode);
        }
    }

    private Map<String, String> lookupAddress(double lat, double lng) {
        Map<String, String> data = new HashMap<String, String>();
        // Skipped only when both values are exactly zero. A point on the equator with a non-zero
        // longitude is still looked up.
        if (lat != 0 || lng != 0) {
            // Locale.US asks for results in US English, whatever the device language is.
            Geocoder geocoder = new Geocoder(context, Locale.US);
            try {
                // This is a blocking lookup that can throw IOException when the geocoding service
                // is unreachable. Asking for at most one result means only the best match is used.
                List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    String countryName = address.getCountryName();
                    // Every null field becomes "", so each key in the map always holds a string.
                    countryName = countryName != null ? countryName : "";
                    String countryCode = address.getCountryCode();
                    countryCode = countryCode != null ? countryCode : "";
                    String adminArea = address.getAdminArea();
                    // The admin area is replaced by SystemUtils.toStateAbbreviation's result, but
                    // only when it is non-null.
                    adminArea = adminArea != null ? SystemUtils.toStateAbbreviation(adminArea) : "";
                    String subAdminArea = address.getSubAdminArea();
                    subAdminArea = subAdminArea != null ? subAdminArea : "";
                    String locality = address.getLocality();
                    locality = locality != null ? locality : "";
                    String subLocality = address.getSubLocality();
                    subLocality = subLocality != null ? subLocality : "";
                    String postalCode = address.getPostalCode();
                    postalCode = postalCode != null ? postalCode : "";
                    String featureName = address.getFeatureName();
                    featureName = featureName != null ? featureName : "";
                    String thoroughfare = address.getThoroughfare();
                    thoroughfare = thoroughfare != null ? thoroughfare : "";
                    String subThoroughfare = address.getSubThoroughfare();
                    subThoroughfare = subThoroughfare != null ? subThoroughfare : "";

                    // There are always five slots, so Line1 to Line5 are always present; lines
                    // past the fifth are dropped.
                    String[] addressLines = new String[]{"", "", "", "", ""};
                    // getMaxAddressLineIndex() is the last valid index, so the line count is one more
                    int maxLines = Math.min(5, address.getMaxAddressLineIndex() + 1);
                    // An address with no lines reports index -1, so the loop runs 0 times; one
                    // whose last index is 6 has 7 lines and gives min(5, 7) = 5.
                    for (int i = 0; i < maxLines; i++) {
                        String addressLine = address.getAddressLine(i);
                        addressLines[i] = addressLine != null ? addressLine : "";
                    }
                    // When an address is found, the map holds exactly 15 keys.
                    data.put("CountryName", countryName);
                    data.put("CountryCode", countryCode);
                    data.put("State", adminArea);
                    data.put("County", subAdminArea);
                    data.put("City", locality);
                    data.put("District", subLocality);
                    data.put("PostalCode", postalCode);
                    data.put("Street", thoroughfare);
                    data.put("HouseNum", subThoroughfare);
                    data.put("FeatureName", featureName);
                    data.put("Line1", addressLines[0]);
                    data.put("Line2", addressLines[1]);
                    data.put("Line3", addressLines[2]);
                    data.put("Line4", addressLines[3]);
                    data.put("Line5", addressLines[4]);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Clearing guarantees an empty result on failure, so run() reports code 3 and
                // stores nothing.
                data.clear();
            }
        }
        return data;
    }
}
