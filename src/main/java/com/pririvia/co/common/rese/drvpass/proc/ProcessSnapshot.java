package com.pririvia.co.common.rese.drvpass.proc;

/**
 * The watched apps seen running at one moment of a drive.
 */
public class ProcessSnapshot {
    public long time;
    public String[] packages;

    public ProcessSnapshot(long time, String[] packages) {
        this.time = time;
        this.packages = packages;
    }
}
