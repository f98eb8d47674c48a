/*
 * Keeps a Bluetooth device's name and address together with a time; when there is no device, both
 * are empty strings.
 */
package com.pririvia.io.storage;

import android.bluetooth.BluetoothDevice;

/**
 * The Bluetooth device last connected, and when.
 */
public class BTDeviceData {
    private String name;
    private String address;
    private long time;

    public BTDeviceData(BluetoothDevice device, long time) {
        this.name = device == null ? "" : device.getName();
        this.address = device == null ? "" : device.getAddress();
        this.time = time;
    }

    public String getAddress() {
        // Never returns null, even when the device gave no address.
        return address == null ? "" : address;
    }
}
