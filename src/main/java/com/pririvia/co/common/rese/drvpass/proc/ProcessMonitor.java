package com.pririvia.co.common.rese.drvpass.proc;

/**
 * The apps whose running during a drive is recorded: navigation apps, which tell a driver from a
 * passenger.
 */
public class ProcessMonitor {
    public static String[] getWatchedPackages() {
        return new String[]{"com.google.android.apps.maps", "com.waze"};
    }
}
