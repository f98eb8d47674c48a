package com.pririvia.co.common.rese.drvpass;

/**
 * @class ScreenMonitor
 *
 *        BluetoothMonitor names its log tag after this class. A trip's screen-on spans come from
 *        TripRecorderService's own screen receiver.
 */
public class ScreenMonitor {
}
