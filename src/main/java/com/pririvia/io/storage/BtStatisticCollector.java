package com.pririvia.io.storage;

/**
 * Bluetooth statistics that the store keeps as JSON.
 */
public class BtStatisticCollector {
}
