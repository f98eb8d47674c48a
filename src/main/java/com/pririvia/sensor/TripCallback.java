/*
 * Collects Bluetooth event strings under the instance lock; getBluetoothEvents returns a copy, so
 * callers can iterate it while new events are still added.
 */
package com.pririvia.sensor;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth connections and disconnections seen while the trip records.
 */
public class TripCallback {
    private final List<String> bluetoothEvents = new ArrayList<String>();

    public synchronized void addBluetoothEvent(String event) {
        bluetoothEvents.add(event);
    }

    public synchronized boolean hasBluetoothData() {
        return !bluetoothEvents.isEmpty();
    }

    public synchronized List<String> getBluetoothEvents() {
        return new ArrayList<String>(bluetoothEvents);
    }
}
