/*
 * Declares the reads the app makes of the server-driven config: sensor frequencies, upload sizes
 * and retry timing, the endpoint for each kind of data, and the trip algorithm's parameters. Units
 * and defaults belong to the implementing class. setConfig and reloadConfig replace what the
 * getters return, so a value read before either call may differ from one read after it.
 */
package com.pririvia.app.config;

/**
 * Read access to the server-driven settings, plus setConfig and reloadConfig to replace them.
 */
public interface ServerSettings {

    public boolean isRawDataEnabled();

    public int getExtraBufferMinSize();

    public int getSensorAccFreq();

    public int getSensorGyroFreq();

    public int getSensorMagnetFreq();

    public String getDeviceTokenUpdateUrl();

    public String getServerTripTypesUrl();

    int getStreamingFreqPerHour();

    boolean isCollectionEnabled();

    String getBaseUrl();

    public int getPollingFrequency();

    public boolean isCollectTouchBuffer();

    public void reloadConfig();

    public String getCIdVersion();

    public String getCId();

    /**
     * Returns whether the text was applied. Without forceSaving, earlier values are merged into
     * the new config.
     */
    public boolean setConfig(String config, boolean forceSaving);

    public String getPingUrl();

    public String getGpsSessionDataUrl();

    public String getSensorsSessionDataUrl();

    public String getDrivingEventsDataUrl();

    public String getExSensorsSessionDataUrl();

    public String getGeolocationUrl();

    public String getSessionUrl();

    public String getErrorUrl();

    public String getFeedbackUrl();

    public String getFacebookUrl();

    public String getConfigUrl();

    public String getTripTypesUrl();

    public int getGpsTrailInterval();

    public int getSampleRate();

    public int getMinUploadSize();

    public int getMaxUploadSize();

    public int getRetryDelay();

    public int getMaxAgeHours();

    public float getScaleFactor();

    /**
     * Returns the algorithm parameters as one object; keys the config leaves out keep AlgoParams'
     * field defaults.
     */
    public AlgoParams getAlgoParams();

    public int getPingFrequency();

    public String getAlgoVersion();

    public boolean isStreamingEnabled();

}
