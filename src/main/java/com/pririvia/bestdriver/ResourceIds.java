/*
 * Re-exports the generated styleable index arrays of four custom views, so code outside the
 * generated R class can read their attributes by index.
 */
package com.pririvia.bestdriver;

/**
 * The styleables that the views read by index.
 */
public class ResourceIds {
    public static class Styleable {
        public static final int[] VirtualViewPager = R.styleable.VirtualViewPager;
        public static final int[] CarView = R.styleable.CarView;
        public static final int[] MediumChartView = R.styleable.MediumChartView;
        public static final int[] LegendLineView = R.styleable.LegendLineView;
    }
}
