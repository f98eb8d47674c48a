/*
 * Holds the server settings document as Gson fills it. merge folds another document into this one:
 * entries this one already has win, and only its gaps are filled. Typed getters read flags and
 * numbers from the LegoFeatures string map and turn missing or unparsable text into false or 0
 * rather than throwing.
 */
package com.pririvia.app.config;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class SettingsData {

    public static final String TAG = SettingsData.class.getCanonicalName();

    @SerializedName("algoParams")
    protected AlgoParams algoParams;

    @SerializedName("scoringParams")
    protected HashMap<String, HashMap<String, Object>> scoringParams;

    @SerializedName("LegoFeatures")
    protected HashMap<String, String> legoFeatures;

    @SerializedName("urls")
    protected HashMap<String, String> urls;

    @SerializedName("features")
    protected HashMap<String, String> features;

    /**
     * Transient, so Gson neither writes nor reads these; they only cache a true flag once it has
     * been read from legoFeatures.
     */
    private transient boolean rawDataEnabled = false;
    private transient boolean appsInfoEnabled = false;

    /**
     * -1 marks the frequency as never set, and merge copies the other value only while it is
     * negative, so 0 counts as set.
     */
    @SerializedName("StreamingDataFreqPerHour")
    private int streamingFreqPerHour = -1;

    /**
     * Gson uses this no-arg constructor, so urls and features stay non-null when the JSON lacks
     * them, while scoringParams and legoFeatures stay null.
     */
    public SettingsData () {
        urls = new HashMap<>();
        features = new HashMap<String, String>();
    }

    // Fills in what is missing here from the given config; entries already present are kept.
    public void merge(ConfigDocument config) {
        if (config != null) {
            if (config.getScoringParams() != null) {
                if (scoringParams == null) {
                    scoringParams = new HashMap<>();
                }

                // Keys present here are removed from the incoming map before putAll, so existing
                // values win: here {ping: A} and incoming {ping: B, error: C} give {ping: A,
                // error: C}.
                Map<String, HashMap<String, Object>> tmp = config.getScoringParams();
                for (String key : scoringParams.keySet())
                    tmp.remove(key);

                scoringParams.putAll(tmp);
            }

            // algoParams and legoFeatures are taken whole, and only when this document has none;
            // their contents are not merged key by key.
            if (algoParams == null && config.data.algoParams != null)
                algoParams = config.data.getAlgoParams();

            if (config.getUrls() != null) {
                if (urls == null) {
                    urls = new HashMap<>();
                }

                Map<String, String> tmp = config.getUrls();
                for (String key : urls.keySet())
                    tmp.remove(key);

                urls.putAll(tmp);
            }

            if (config.getFeatures() != null) {
                if (features == null) {
                    features = new HashMap<>();
                }

                Map<String, String> tmp = config.getFeatures();
                for (String key : features.keySet())
                    tmp.remove(key);

                features.putAll(tmp);
            }

            if (legoFeatures == null)
                legoFeatures = config.data.legoFeatures;

            if (streamingFreqPerHour < 0)
                streamingFreqPerHour = config.data.streamingFreqPerHour;
        }
    }

    public int getStreamingFreqPerHour() {
        return streamingFreqPerHour;
    }

    public AlgoParams getAlgoParams() {
        return algoParams == null ? new AlgoParams() : algoParams;
    }

    boolean isAppsInfoEnabled() {
        // Once true, the flag returns without reading the map again. Only "1", ignoring case, sets
        // it; other text gives false, and empty or missing text leaves it unchanged.
        if (!appsInfoEnabled && legoFeatures != null) {
            String readFlag = legoFeatures.get("apps_info");
            if (!TextUtils.isEmpty(readFlag))
                appsInfoEnabled = readFlag.equalsIgnoreCase("1");
        }

        return appsInfoEnabled;
    }

    boolean isRawDataEnabled() {
        if (!rawDataEnabled && legoFeatures != null) {
            String readFlag = legoFeatures.get("raw_data");
            if (!TextUtils.isEmpty(readFlag))
                rawDataEnabled = readFlag.equalsIgnoreCase("1");
        }

        return rawDataEnabled;
    }

    int getExtraBufferMinSize() {
        if (legoFeatures != null) {
            try {
                // A missing key passes null to parseInt, which throws NumberFormatException, so
                // missing and unparsable values both end in 0.
                return Integer.parseInt(legoFeatures.get("extraBufferMinSize"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    int getSensorAccFreq() {
        return readSensorFreq("sensor_acc_freq");
    }

    int getSensorGyroFreq() {
        return readSensorFreq("sensor_gyro_freq");
    }

    int getSensorMagnetFreq() {
        return readSensorFreq("sensor_magnet_freq");
    }

    private int readSensorFreq(String sensorName) {
        if (legoFeatures != null) {
            String strVal = legoFeatures.get(sensorName);

            if (strVal == null)
                return 0;

            try {
                return Integer.parseInt(strVal);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }
}
