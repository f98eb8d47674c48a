/*
 * Keeps the active server configuration in current and serves it through ServerSettings. setConfig
 * hands JSON text to applyConfig, which parses it and merges in the previous config unless saving
 * is forced. It then makes the result current and writes it, with its company id and version, to
 * the app store; reloadConfig rebuilds current from that stored text. Most getters read current
 * without a null check, so reloadConfig or a successful setConfig must run first. The tips
 * vocabulary loads lazily, from the store when a tips version is recorded, else from a bundled
 * asset.
 */
package com.pririvia.app.config;

import android.content.Context;
import android.text.TextUtils;

import com.pririvia.app.AppManager;
import com.pririvia.app.TipSelector;
import com.pririvia.co.de.eng.EventLogger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

/**
 * ServerSettings backed by one parsed config held in current. URL and feature getters fall back to
 * fixed defaults when an entry is absent.
 */
public class SettingsManager<T extends SettingsData> implements ServerSettings {

    public static final String TAG = SettingsManager.class.getCanonicalName();

    /**
     * Replaced as a whole by applyConfig and reloadConfig, both synchronized on this manager; null
     * until one of them assigns it.
     */
    protected ConfigDocument<T> current;

    protected Gson gson;

    /**
     * Cached tips store; once set, it is replaced only by a successfully parsed stored copy.
     */
    private TipSelector.TipStore vocabulary;

    public SettingsManager() {
        gson = new Gson();
    }

    /**
     * Returns true only when the text parsed into a document; null or empty text and malformed
     * JSON return false and leave current and the store unchanged.
     */
    protected synchronized boolean applyConfig(String textConfig, boolean forceSaving) {

        boolean applied = false;

        try {
            ConfigDocument<T> newConfig = parseConfig(textConfig);

            if (newConfig != null) {

                // Logs the stored company id and version next to the incoming ones before anything
                // is replaced.
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.config_request,
                        "cID: " + AppManager.getInstance().getState().getStore().getCompanyId()
                                + ", cIDVer: " + AppManager.getInstance().getState().getStore().getCompanyVersion()
                                + "; new cID: " + newConfig.cId + ", cIDVer: " + newConfig.cIdVersion);

                // With forceSaving the parsed document replaces the old one as it came; otherwise
                // the current one is first passed to its merge.
                if (!forceSaving)
                    newConfig.merge(this.current);

                this.current = newConfig;

                // Saving follows the assignment because saveConfig serialises whatever current
                // holds at that moment.
                saveConfig();

                applied = true;
            }

        } catch (JsonSyntaxException jsEx) {
            jsEx.printStackTrace();
        }

        return applied;
    }

    protected ConfigDocument<T> parseConfig(String textConfig) {
        // Empty or null text yields null, which applyConfig treats as nothing to apply.
        return TextUtils.isEmpty(textConfig) ? null : fromJson(textConfig);
    }

    @Override
    public boolean setConfig(String config, boolean forceSaving) {

        if (config != null) {

            return applyConfig(config, forceSaving);
        }

        return false;
    }

    @Override
    public String getCIdVersion() {
        return current.getCIdVersionText();
    }

    @Override
    public String getCId() {
        return current.getCIdText();
    }

    @Override
    public String getPingUrl() {
        // Each URL getter uses the config's own entry when present, else appends a fixed path to
        // getBaseUrl; with neither a "ping" nor a "base" entry this is the default base plus
        // "v1/drv_upload/ping".
        String url = current.getUrls().get("ping");
        return url == null ? getBaseUrl() + "v1/drv_upload/ping" : url;
    }

    @Override
    public String getGpsSessionDataUrl() {
        String url = current.getUrls().get("gps_session_data");
        return url == null ? getBaseUrl() + "v1/drv_upload/gps_session_data" : url;
    }

    @Override
    public String getSensorsSessionDataUrl() {
        String url = current.getUrls().get("sensors_session_data");
        return url == null ? getBaseUrl() + "v1/drv_upload/sensors_session_data" : url;
    }

    @Override
    public String getDrivingEventsDataUrl() {
        String url = current.getUrls().get("driving_events_data");
        return url == null ? getBaseUrl() + "v1/drv_upload/driving_events_data" : url;
    }

    @Override
    public String getExSensorsSessionDataUrl() {
        String url = current.getUrls().get("ex_sensors_session_data");
        return url == null ? getBaseUrl() + "v1/drv_upload/ex_sensors_session_data" : url;
    }

    @Override
    public String getGeolocationUrl() {
        String url = current.getUrls().get("geolocation");
        return url == null ? getBaseUrl() + "v1/drv_upload/geolocation" : url;
    }

    @Override
    public String getSessionUrl() {
        String url = current.getUrls().get("session");
        return url == null ? getBaseUrl() + "v1/drv_upload/session" : url;
    }

    @Override
    public String getErrorUrl() {
        String url = current.getUrls().get("error");
        return url == null ? getBaseUrl() + "v1/drv_upload/error" : url;
    }

    @Override
    public String getFeedbackUrl() {
        String url = current.getUrls().get("feedback");
        return url == null ? getBaseUrl() + "v1/drv_upload/feedback" : url;
    }

    @Override
    public String getFacebookUrl() {
        String url = current.getUrls().get("facebook");
        return url == null ? getBaseUrl() + "drv_upload/facebook" : url;
    }

    @Override
    public String getConfigUrl() {
        // No config key overrides this path; only the base URL moves it.
        return getBaseUrl() + "v1/config";
    }

    @Override
    public String getTripTypesUrl() {
        String url = current.getUrls().get("trip_types");
        return url == null ? getBaseUrl() + "v1/drv_upload/trip_types" : url;
    }

    @Override
    public int getGpsTrailInterval() {

        int res;

        // A missing entry gives 1 and "0" skips the conversion and returns 0; text that is not an
        // integer throws NumberFormatException out of parseInt.
        String value = current.getFeatures().get("gps_trail");

        if (value == null) {
            res = 1;
        } else {
            res = Integer.parseInt(value);

            // per-hour value turned into an interval, kept within [1, 3600]
            if (res != 0) {
                // Integer division: 60 gives 60, 7200 gives 0 which is raised to 1, and -10 gives
                // -360 which is also raised to 1.
                res = Math.min(Math.max(1, 3600 / res), 3600);
            }
        }

        return res;
    }

    @Override
    public int getSampleRate() {
        // Goes through getAlgoParams, so it yields the default sample rate before any config is
        // loaded.
        return getAlgoParams().getSampleRate();
    }

    @Override
    public int getMinUploadSize() {
        // These upload, retry, age and scale values are fixed and ignore the loaded config.
        return 15;
    }

    @Override
    public int getMaxUploadSize() {
        return 85;
    }

    @Override
    public int getRetryDelay() {
        return 15;
    }

    @Override
    public int getMaxAgeHours() {
        return 24;
    }

    @Override
    public float getScaleFactor() {
        return 3.5f;
    }

    @Override
    public synchronized AlgoParams getAlgoParams() {
        // Without a loaded document or its data, a fresh default AlgoParams is returned and not
        // kept.
        return isConfigured() ? current.data.getAlgoParams() : new AlgoParams();
    }

    public String getTripTips() {
        // No fallback URL here: null when there is no config, no URL map or no "trip_tips" entry.
        return current != null && current.getUrls() != null ? current.getUrls().get("trip_tips") : null;
    }

    @Override
    public int getPingFrequency() {

        int res;
        // A missing entry or "0" gives 3600; any other integer, negative included, is returned as
        // is, and non-integer text throws.
        String value = current.getFeatures().get("ping_frequency");

        if (value == null) {
            res = 3600;
        } else {
            res = Integer.parseInt(value);
            if (res == 0) res = 3600;
        }

        return res;
    }

    @Override
    public String getAlgoVersion() {
        return isConfigured() ? current.data.getAlgoParams().version : "0";
    }

    @Override
    public boolean isStreamingEnabled() {
        // Only a positive frequency enables streaming, so both the -1 that marks an unset value
        // and 0 disable it.
        return isConfigured() && current.data.getStreamingFreqPerHour() > 0;
    }

    @Override
    public int getStreamingFreqPerHour() {
        return isConfigured() ? current.data.getStreamingFreqPerHour() : 0;
    }

    @Override
    public boolean isCollectionEnabled() {
        // Reads the "apps_info" flag of the data's LegoFeatures map; current and its data must be
        // non-null.
        return current.data.isAppsInfoEnabled();
    }

    @Override
    public String getBaseUrl() {
        // The setting "base" points every request at another server.
        String url = current == null ? null : current.getUrls().get("base");
        // The default base ends in "/" and every fallback path is appended without a slash, so a
        // "base" override must end in "/" too.
        return url == null ? "https://api.service.example/" : url;
    }

    /**
     * Where the app store's page of this app lives; the setting "market" points it elsewhere.
     */
    public String getMarketUrl() {
        String url = current == null ? null : current.getUrls().get("market");
        return url == null ? "https://play.google.com/" : url;
    }

    @Override
    public int getSensorAccFreq() {
        // The sensor frequencies and buffer size come from LegoFeatures through SettingsData,
        // which turns missing or bad text into 0.
        return current.data.getSensorAccFreq();
    }

    @Override
    public int getSensorGyroFreq() {
        return current.data.getSensorGyroFreq();
    }

    @Override
    public int getSensorMagnetFreq() {
        return current.data.getSensorMagnetFreq();
    }

    @Override
    public int getExtraBufferMinSize() {
        return current.data.getExtraBufferMinSize();
    }

    @Override
    public String getDeviceTokenUpdateUrl() {
        return getBaseUrl() + "v1/device_token_update";
    }

    @Override
    public String getServerTripTypesUrl() {

        // Unlike the other URL getters, this one returns null until a document with data is
        // loaded.
        if (!isConfigured())
            return null;

        String url = current.getUrls().get("server_trip_types");
        if (url == null)
            url = getBaseUrl() + "v1/server_trip_types";

        return url;
    }

    @Override
    public int getPollingFrequency() {

        int res;

        // Same pattern as getPingFrequency, with 120 for a missing entry or "0".
        String value = current.getFeatures().get("polling_frequency");

        if (value == null) {
            res = 120;
        } else {
            res = Integer.parseInt(value);
            if (res == 0) res = 120;
        }

        return res;
    }

    @Override
    public boolean isRawDataEnabled() {
        return current.data.isRawDataEnabled();
    }

    @Override
    public boolean isCollectTouchBuffer() {

        boolean res = false;

        // True only for text that parses to exactly 1; missing or unparsable text gives false
        // without throwing.
        String value = current.getFeatures().get("collect_touch_buffer");

        if (value != null) {

            try {
                res = Integer.parseInt(value) == 1;
            } catch (NumberFormatException e) {
            }
        }

        return res;
    }

    protected boolean isConfigured() {
        return  current != null && current.data != null;
    }

    @Override
    public synchronized void reloadConfig() {

        // Empty stored text installs an empty default ConfigDocument; otherwise the stored JSON
        // replaces current outright, with no merge.
        String textConfig = AppManager.getInstance().getState().getStore().getServerConfig();

        if (TextUtils.isEmpty(textConfig)) {
            this.current = createDefaultConfig();
        } else {
            this.current = fromJson(textConfig);
        }
    }

    protected synchronized void saveConfig() {

        // Serialises the whole current document and stores its company id and version beside it,
        // which applyConfig later logs against the next download.
        String textConfig = gson.toJson(this.current);
        AppManager.getInstance().getState().getStore().setCompanyId(this.current.cId);
        AppManager.getInstance().getState().getStore().setCompanyVersion(this.current.cIdVersion);
        AppManager.getInstance().getState().getStore().setServerConfig(textConfig);
    }

    protected ConfigDocument<T> createDefaultConfig() {
        return new ConfigDocument<T>();
    }

    protected ConfigDocument<T> fromJson(String textConfig) {
        // The anonymous TypeToken subclass carries the generic ConfigDocument type to Gson.
        Type type = new TypeToken<ConfigDocument<T>>() {}.getType();
        return gson.fromJson(textConfig, type);
    }

    public void loadVocabulary(Context context) {

        TipSelector.TipStore storedVocabulary = null;

        // The store is read only when a tips version other than 0 is recorded; read or parse
        // failures are printed and leave storedVocabulary null.
        if (AppManager.getInstance().getState().getStore().getTipsVersion() != 0) {

            InputStream is = null;

            try {
                Gson gson = new Gson();
                is = AppManager.getInstance().getState().getStore().getTipsStream();

                if (is != null) {
                    storedVocabulary = gson.fromJson(new InputStreamReader(is), TipSelector.TipStore.class);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The stream is closed whether or not parsing succeeded, and a failure to close is
            // ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        // A stored copy always replaces the cache; the asset is read only when nothing was cached,
        // so a failed stored read keeps an earlier vocabulary.
        if (storedVocabulary != null) {
            vocabulary = storedVocabulary;
        } else if (vocabulary == null) {
            vocabulary = readVocabularyFromAssets(context);
        }


    }

    private TipSelector.TipStore readVocabularyFromAssets(Context context) {

        TipSelector.TipStore tipStore = null;

        try {

            Gson gson = new Gson();
            // The bundled "voc.txt" asset is the fallback; an IOException while opening, reading
            // or closing yields null.
            InputStream is = context.getAssets().open("voc.txt");
            try {
                tipStore = gson.fromJson(new InputStreamReader(is), TipSelector.TipStore.class);
            } finally {
                is.close();
            }

        }  catch (IOException e) {
            e.printStackTrace();
        }

        return tipStore;
    }

    public TipSelector.TipStore getVocabulary(Context context) {

        // Loads on first use only; later calls return the cached store until loadVocabulary is
        // called directly.
        if (vocabulary == null)
            loadVocabulary(context);

        return vocabulary;
    }
}
