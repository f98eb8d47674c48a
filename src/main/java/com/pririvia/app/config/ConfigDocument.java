/*
 * A Gson-bound holder whose getters shield callers from an absent data section. In that case urls
 * and features come back as fresh empty maps, the scoring params as null, and merge does nothing.
 */
package com.pririvia.app.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's config document as Gson reads it: the config id and version, and the settings in
 * data.
 */
public class ConfigDocument<T extends SettingsData> {

    public int cId;
    public int cIdVersion;
    public T data;

    public String getCIdText() {
        return String.valueOf(cId);
    }

    public String getCIdVersionText() {
        return String.valueOf(cIdVersion);
    }

    public Map<String, String> getUrls() {
        return data == null ? new HashMap<String, String>() : data.urls;
    }

    public Map<String, String> getFeatures() {
        return data == null ? new HashMap<String, String>() : data.features;
    }

    /**
     * Returns null rather than an empty map, which is why AppConfig.load checks for null before
     * reading "algo".
     */
    public Map<String, HashMap<String, Object>> getScoringParams() {
        return data == null ? null : data.scoringParams;
    }

    /**
     * The page addresses (privacy_policy, terms_of_use) are kept with the other urls.
     */
    public Map<String, String> getValues() {
        return getUrls();
    }

    /**
     * Merging is left to data, which reads whatever it needs from other; with no data, other is
     * ignored.
     */
    public void merge(ConfigDocument other) {
        if (data != null) {
            data.merge(other);
        }
    }
}
