/*
 * Gives the SDK's battery-level integer resource id a fixed nested-class name that other code can
 * reference.
 */
package com.pririvia;

/**
 * The resources that the SDK part reads.
 */
public class SdkResourceIds {
    public static class IntegerIds {
        public static final int min_working_bat_level = R.integer.min_working_bat_level;
    }
}
