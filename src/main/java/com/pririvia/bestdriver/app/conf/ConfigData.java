/*
 * Gson model of the app-specific config sections: the "Lego" key maps to UiSettings and "Ruc" to
 * MileageSnapshotConfig, and each is left null when it is absent from the JSON. The getters on the
 * nested classes turn missing or out-of-range entries into fixed defaults, which AppConfig also
 * uses when a whole section is missing.
 */
package com.pririvia.bestdriver.app.conf;

import android.text.TextUtils;

import com.pririvia.app.config.ConfigDocument;
import com.pririvia.app.config.SettingsData;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ConfigData extends SettingsData {

    @SerializedName("Lego")
    UiSettings appConfig = null;
    @SerializedName("Ruc")
    MileageSnapshotConfig mileageSnapshot = null;

    @Override
    public void merge(ConfigDocument otherConfig) {
        // Sections already present are kept. Only null ones are filled from the other config's
        // data, and only when that data is a ConfigData.
        super.merge(otherConfig);
        if (appConfig == null && otherConfig.data instanceof ConfigData) {
            appConfig = ((ConfigData) otherConfig.data).appConfig;
        }
        if (mileageSnapshot == null && otherConfig.data instanceof ConfigData) {
            mileageSnapshot = ((ConfigData) otherConfig.data).mileageSnapshot;
        }
    }

    public static class UiSettings {

        @SerializedName("UISettings")
        HashMap<String, String> uiSettings;
        @SerializedName("Logo")
        HashMap<String, String> logo;

        String getLogoVersion(){
            // Callers must check that logo is non-null first; a missing or empty entry becomes "".
            String result = logo.get("LogoVersion");
            return TextUtils.isEmpty(result) ? "" : result;
        }

        public boolean isShowBatteryLowNotifications() {
            boolean show = false;
            if (uiSettings != null) {
                String flag = uiSettings.get("ShowBatteryLowNotifications");
                // Only the exact string "1" turns the notifications on; "true" or "0" leave them
                // off.
                show = flag != null && flag.equals("1");
            }
            return show;
        }

        public String getWifiNotificationTargetTime() {
            // A missing map, a missing key and an empty string all give "16:00".
            return uiSettings == null ? "16:00" : TextUtils.isEmpty(uiSettings.get("WiFiNotificationTargetTime")) ?
                    "16:00" : uiSettings.get("WiFiNotificationTargetTime");
        }
    }

    public static class MileageSnapshotConfig {

        private static String MODE_KEY = "mode";
        private static String VALUE_KEY = "value";

        @SerializedName("mileageSnapshotFreq")
        HashMap<String, Integer> values;

        public int getMode() {
            if (values != null && values.containsKey(MODE_KEY)) {
                int mode = values.get(MODE_KEY);
                // Only 1, 2 and 3 pass; for example, 0 or 5 gives mode 1.
                if (mode >= 1 && mode <= 3)
                    return mode;
            }
            return 1;
        }

        public int getValue() {
            if (values != null && values.containsKey(VALUE_KEY)) {
                int value = values.get(VALUE_KEY);
                // Zero or negative counts fall back to 3.
                if (value > 0)
                    return value;
            }
            return 3;
        }
    }


}
