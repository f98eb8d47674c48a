/*
 * One process-wide instance, created eagerly. Every accessor is synchronized on it, so the camera
 * and main screens can read and write it from any thread. Each field is set by its own call, and
 * the camera screen sets the reading just before the path. A reader may therefore see the reading
 * without the path, but reset clears all four together.
 */
package com.pririvia.bestdriver.ui.screen;

/**
 * What the camera screen hands back to the main screen: for which vehicle (its VIN as the file
 * name, "make year" as reference), the odometer reading as typed, and where the photo was saved.
 */
public class CapturedPhotoHolder {
    private static final CapturedPhotoHolder instance = new CapturedPhotoHolder();

    private String fileName;
    private String referenceId;
    private String reading;
    private String savedPath;

    public static CapturedPhotoHolder getInstance() {
        return instance;
    }

    public synchronized void reset() {
        fileName = null;
        referenceId = null;
        reading = null;
        savedPath = null;
    }

    public synchronized void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public synchronized String getFileName() {
        return fileName;
    }

    public synchronized void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public synchronized String getReferenceId() {
        return referenceId;
    }

    /**
     * The odometer reading, as digits.
     */
    public synchronized String getReading() {
        return reading;
    }

    public synchronized void setReading(String reading) {
        this.reading = reading;
    }

    public synchronized String getSavedPath() {
        return savedPath;
    }

    public synchronized void setSavedPath(String savedPath) {
        this.savedPath = savedPath;
    }

    /**
     * True until a reading is set, whatever the other fields hold; an empty string already counts
     * as a capture.
     */
    public synchronized boolean hasNoCapture() {
        return reading == null;
    }
}
