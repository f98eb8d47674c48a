/*
 * load builds the tables. It returns the defaults when there is no config, no scoringParams or no
 * "algo" entry. Otherwise it turns the algo map back into a JSON tree and lets Gson map that onto
 * a new instance. Each reference table is a run of descending thresholds made by ranks or
 * fractions. The getters hand out the arrays themselves, so a caller that writes into one changes
 * it for every holder of that instance.
 */
package com.pririvia.app.config;

import com.pririvia.app.AppManager;
import com.google.gson.Gson;

import java.util.Map;

/**
 * The scoring tables of the trip algorithm: the base score, blend ratios, weights and the
 * reference histograms that a trip's counts are ranked against. The config's scoringParams "algo"
 * section overrides any of them by field name; the defaults stand for the rest.
 *
 * Letters: A acceleration and B braking events per 100 miles, C sharp turns as a percent of all
 * turns, D miles over the speed limit as a percent of miles, E seconds under 15 mph as a percent
 * of moving time. The "On" tables rank highway driving and the "Off" tables town driving; the
 * "On" weights of A, C, E and "Off" weights of B, D make the town sum of the total score, the
 * rest the highway sum, and the "Low" weights make the gas score.
 */
public class AppConfig {
    private float score = 0.5f;
    private float blendRatio = 0.5f;
    private float mixRatio = 0.2f;
    private float weightOnA = 0.25f;
    private float weightOnB = 0.2f;
    private float weightOnC = 0.3f;
    private float weightOnD = 0.3f;
    private float weightOnE = 0.2f;
    private float weightOffA = 0.1f;
    private float weightOffB = 0.1f;
    private float weightOffC = 0.3f;
    private float weightOffD = 0.15f;
    private float weightOffE = 0.1f;
    private float weightLowA = 0.3f;
    private float weightLowB = 0.3f;
    private float weightLowC = 0.1f;
    private float weightLowD = 0.2f;
    private float weightLowE = 0.1f;
    /**
     * For highway tables the top is the count that still ranks 1, for example 50 accelerations per
     * 100 miles for A.
     */
    private float[] screenOnHistA = ranks(50);
    private float[] screenOnHistB = ranks(50);
    private float[] screenOnHistC = ranks(40);
    private float[] screenOnHistD = ranks(20);
    private float[] screenOnHistE = ranks(60);
    /**
     * Town tables use higher tops, for example 100 for A and B. The same count therefore lands on
     * a later index in town than on the highway.
     */
    private float[] screenOffHistA = ranks(100);
    private float[] screenOffHistB = ranks(100);
    private float[] screenOffHistC = ranks(60);
    private float[] screenOffHistD = ranks(20);
    private float[] screenOffHistE = ranks(100);
    /**
     * Each gets its own 101-entry table; the two are not shared.
     */
    private float[] durationHist = fractions();
    private float[] timeHist = fractions();

    /**
     * The tables of the config in force.
     */
    public static AppConfig load() {
        // Reads the container's settings, so AppManager's state must be set before load is called;
        // a null state throws here.
        ConfigDocument config = AppManager.getInstance().getState().getSettings().current;
        Map algo = config == null || config.getScoringParams() == null ? null : (Map) config.getScoringParams().get("algo");
        Gson gson = new Gson();
        // The round trip through toJsonTree lets Gson map the untyped map onto the typed fields.
        // Keys that name no field are ignored, and absent keys keep the initialisers, because Gson
        // builds the object through its no-argument constructor.
        return algo == null ? new AppConfig() : gson.fromJson(gson.toJsonTree(algo), AppConfig.class);
    }

    /**
     * 100 descending thresholds from top to 0: a value at or over top ranks 1, a value of 0 ranks
     * 100.
     */
    private static float[] ranks(float top) {
        float[] table = new float[100];
        for (int i = 0; i < table.length; i++) {
            // Threshold i is top * (99 - i) / 99. With top 50, entry 0 is 50, entry 49 is about
            // 25.25, entry 50 about 24.75 and entry 99 is 0. A count of 25 first meets or passes a
            // threshold at entry 50.
            table[i] = top * (99 - i) / 99f;
        }
        return table;
    }

    /**
     * Fractions 1 down to 0, so a fraction f scores about 100 * (1 - f).
     */
    private static float[] fractions() {
        // There are 101 entries so that both 1 and 0 appear. Entry i is 1 - i / 100, so entry 30
        // is 0.7.
        float[] table = new float[101];
        for (int i = 0; i < table.length; i++) {
            table[i] = 1 - i / 100f;
        }
        return table;
    }

    public float getScore() {
        return score;
    }

    public float getBlendRatio() {
        return blendRatio;
    }

    public float getMixRatio() {
        return mixRatio;
    }

    public float getWeightOnA() {
        return weightOnA;
    }

    public float getWeightOnB() {
        return weightOnB;
    }

    public float getWeightOnC() {
        return weightOnC;
    }

    public float getWeightOnD() {
        return weightOnD;
    }

    public float getWeightOnE() {
        return weightOnE;
    }

    public float getWeightOffA() {
        return weightOffA;
    }

    public float getWeightOffB() {
        return weightOffB;
    }

    public float getWeightOffC() {
        return weightOffC;
    }

    public float getWeightOffD() {
        return weightOffD;
    }

    public float getWeightOffE() {
        return weightOffE;
    }

    public float getWeightLowA() {
        return weightLowA;
    }

    public float getWeightLowB() {
        return weightLowB;
    }

    public float getWeightLowC() {
        return weightLowC;
    }

    public float getWeightLowD() {
        return weightLowD;
    }

    public float getWeightLowE() {
        return weightLowE;
    }

    /**
     * The stored array is returned, not a copy.
     */
    public float[] getScreenOnHistA() {
        return screenOnHistA;
    }

    public float[] getScreenOnHistB() {
        return screenOnHistB;
    }

    public float[] getScreenOnHistC() {
        return screenOnHistC;
    }

    public float[] getScreenOnHistD() {
        return screenOnHistD;
    }

    public float[] getScreenOnHistE() {
        return screenOnHistE;
    }

    public float[] getScreenOffHistA() {
        return screenOffHistA;
    }

    public float[] getScreenOffHistB() {
        return screenOffHistB;
    }

    public float[] getScreenOffHistC() {
        return screenOffHistC;
    }

    public float[] getScreenOffHistD() {
        return screenOffHistD;
    }

    public float[] getScreenOffHistE() {
        return screenOffHistE;
    }

    public float[] getDurationHist() {
        return durationHist;
    }

    public float[] getTimeHist() {
        return timeHist;
    }
}
