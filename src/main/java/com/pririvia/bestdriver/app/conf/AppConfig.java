/*
 * Reads app settings from the parsed config document held in current, and falls back to built-in
 * defaults when the document is not configured or a section or key is absent. Trip scoring numbers
 * come from the scoringParams "trip" map, UI flags from the "Lego" section and snapshot timing
 * from the "Ruc" section of ConfigData. applyConfig wraps the parent's apply step: it records the
 * old snapshot schedule, lets the parent take in the new document, and on success refreshes the
 * parts that depend on it in a set order: the first-load broadcast, the logo-version hook, the
 * tips service, the trip notifier, and a snapshot reschedule when the schedule changed.
 */
package com.pririvia.bestdriver.app.conf;

import android.content.Intent;

import com.pririvia.app.AppManager;
import com.pririvia.app.config.ConfigDocument;
import com.pririvia.app.config.SettingsManager;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.app.receiver.SnapshotNotificationHandler;
import com.drivewayca.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig extends SettingsManager<ConfigData> {
    public static final String CANONICAL_NAME = AppConfig.class.getCanonicalName();

    public long getUpdateInterval() {
        return 0;
    }

    public String getPrivacyPolicyUrl() {
        // Only a missing key falls back to the bundled resource URL; a present value is returned
        // as is.
        String url = current.getValues().get("privacy_policy");
        return url == null ? AppManager.getInstance().getContext().getResources().getString(R.string.default_url_privacy_policy) : url;
    }

    public String getTermsOfUseUrl() {
        String url = current.getValues().get("terms_of_use");
        return url == null ? AppManager.getInstance().getContext().getResources().getString(R.string.default_url_terms) : url;
    }

    public boolean isShowBatteryLowNotifications() {
        return hasUiSettings() && current.data.appConfig.isShowBatteryLowNotifications();
    }
    public String getWifiNotificationTargetTime() {
        return hasUiSettings() ? current.data.appConfig.getWifiNotificationTargetTime() : "16:00";
    }

    public int getMileageSnapshotMode() {
        // The defaults of mode 1 and value 3 match the fallbacks in MileageSnapshotConfig, so a
        // missing section and a section with bad numbers schedule the same way.
        return !hasMileageSnapshot() ? 1 : current.data.mileageSnapshot.getMode();
    }

    public int getMileageSnapshotValue() {
        return !hasMileageSnapshot() ? 3 : current.data.mileageSnapshot.getValue();
    }

    /**
     * The speed limit (mph) that the trip tips and speeding scores use.
     */
    public int getSpeedLimit() {
        return (int) tripValue("speedLimit", 65);
    }

    /**
     * How far (mph) a turn may exceed a safe speed before it counts against the driver.
     */
    public int getSpeedMargin() {
        return (int) tripValue("speedMargin", 30);
    }

    /**
     * A low-speed or gas score at or below this counts as inefficient driving.
     */
    public int getLowSpeedScore() {
        return (int) tripValue("lowSpeedScore", 70);
    }

    public int getLowSpeedLimit() {
        return (int) tripValue("lowSpeedLimit", 15);
    }

    public float getFuelEconomy() {
        return tripValue("fuelEconomy", 25f);
    }

    public float getFuelPrice() {
        return tripValue("fuelPrice", 4f);
    }

    /**
     * A number from the config's scoringParams "trip" section, or the default.
     */
    private float tripValue(String key, float defaultValue) {
        // Each of these returns the default: no config, no scoringParams, or no "trip" map.
        if (!isConfigured() || current.getScoringParams() == null || current.getScoringParams().get("trip") == null) {
            return defaultValue;
        }
        Object value = current.getScoringParams().get("trip").get(key);
        // Any Number is accepted and narrowed. For example, "speedLimit": 70.9 gives 70.9f and
        // getSpeedLimit casts it to 70, while the string "70" is not a Number and yields the
        // default 65.
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    private boolean hasUiSettings() {
        return isConfigured() && current.data.appConfig != null;
    }

    private boolean hasMileageSnapshot(){
        return isConfigured() && current.data.mileageSnapshot != null;
    }

    @Override
    protected synchronized boolean applyConfig(String response, boolean isFirst){
        // -1 lies outside both ranges the getters can return (mode 1 to 3, value above 0), so when
        // the snapshot section first appears the comparison below always sees a change and
        // schedules a snapshot.
        int previousMode = -1;
        int previousValue = -1;

        if (hasMileageSnapshot()) {
            previousMode = current.data.mileageSnapshot.getMode();
            previousValue = current.data.mileageSnapshot.getValue();
        }

        // The old values are read before this call so they can be compared with what current holds
        // after it.
        boolean result = super.applyConfig(response, isFirst);
        if (result) {
            if (isFirst) {
                AppHolder.getDriverStore().setAvailableUpdateVersion("");
                Intent intent = new Intent("progress_refresh_all");
                AppManager.getInstance().getContext().sendBroadcast(intent);
            }
            notifyIfTargetTimeChanged();
            // Passing true as the boot-launch flag makes TipsManager skip its 24-hour throttle and
            // request tips at once.
            TipsManager.start(AppManager.getInstance().getContext(), true);

            // The app module acts on the commands the document carries ("enroll").
            try {
                AppHolder.getTripNotifier().applyConfig(new JSONObject(response));
            } catch (JSONException e) {
                // A response that is not valid JSON only skips the notifier; the snapshot check
                // below still runs.
                e.printStackTrace();
            }

            if (hasMileageSnapshot() &&
                    (previousMode != current.data.mileageSnapshot.getMode() || previousValue != current.data.mileageSnapshot.getValue()))
                SnapshotNotificationHandler.scheduleNextSnapshot(AppManager.getInstance().getContext());
        }

        return result;
    }

    @Override
    protected ConfigDocument<ConfigData> createDefaultConfig() {
        return new DefaultConfigHolder();
    }

    @Override
    protected ConfigDocument fromJson(String json) {
        return gson.fromJson(json, DefaultConfigHolder.class);
    }

    private void notifyIfTargetTimeChanged() {
        // logo must be non-null before getLogoVersion, which reads the map directly. A missing
        // "LogoVersion" counts as "", so any stored non-empty version calls the hook.
        if (hasUiSettings() && current.data.appConfig.logo !=null
                && !current.data.appConfig.getLogoVersion().equals(AppHolder.getDriverStore().getLastVersion())) {
            onNotificationTimeChanged();
        }
    }
    public void onNotificationTimeChanged(){
    }

    static class DefaultConfigHolder extends ConfigDocument<ConfigData>{

        public DefaultConfigHolder() {
            data = new ConfigData();
        }
    }
}
