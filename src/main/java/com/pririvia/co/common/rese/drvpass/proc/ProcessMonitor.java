package com.pririvia.co.common.rese.drvpass.proc;

/**
 * TODO(trips)
 */
public class ProcessMonitor {
    public static String[] getWatchedPackages() {
        return new String[0];
    }
}
