package com.pririvia.app.config;

/**
 * The scoring tables of the trip algorithm: the base score, blend ratios, weights and the
 * reference histograms that a trip's counts are ranked against. TODO(trips): real defaults and
 * reading them from the config.
 */
public class AppConfig {
    private float score;
    private float blendRatio;
    private float mixRatio;
    private float weightOnA;
    private float weightOnB;
    private float weightOnC;
    private float weightOnD;
    private float weightOnE;
    private float weightOffA;
    private float weightOffB;
    private float weightOffC;
    private float weightOffD;
    private float weightOffE;
    private float weightLowA;
    private float weightLowB;
    private float weightLowC;
    private float weightLowD;
    private float weightLowE;
    private float[] screenOnHistA = new float[0];
    private float[] screenOnHistB = new float[0];
    private float[] screenOnHistC = new float[0];
    private float[] screenOnHistD = new float[0];
    private float[] screenOnHistE = new float[0];
    private float[] screenOffHistA = new float[0];
    private float[] screenOffHistB = new float[0];
    private float[] screenOffHistC = new float[0];
    private float[] screenOffHistD = new float[0];
    private float[] screenOffHistE = new float[0];
    private float[] durationHist = new float[0];
    private float[] timeHist = new float[0];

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
