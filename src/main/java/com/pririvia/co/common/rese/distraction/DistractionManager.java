/*
 * Owns one EventLog and four monitors (Bluetooth, wired headset, call state and speaker), each of
 * which appends its own events to that shared log. startTracking brackets a session by logging a
 * DrivingStartEvent (type 7) and then starting every monitor. stopTracking logs a DrivingStopEvent
 * (type 6) and then stops them. The log is read through getEventLog.
 */
package com.pririvia.co.common.rese.distraction;

import android.content.Context;

import com.pririvia.co.common.rese.distraction.EventLog.BaseEvent;

/**
 * @class DistractionManager
 * 
 *        Class responsible for managing distraction tracking. Monitors different events and generates
 *        appropriate events that are stored by the change monitors in the {@link EventLog}
 */
public class DistractionManager {

    private CallStateMonitor callStateMonitor;
    private BluetoothMonitor bluetoothMonitor;
    private HeadsetMonitor headsetMonitor;
    private SpeakerMonitor speakerMonitor;

    private EventLog eventLog;
    private Context context;

    public EventLog getEventLog() {
        return this.eventLog;
    }

    public DistractionManager(Context c) {

        this.context = c;
        eventLog = new EventLog();

        // Create runners
        headsetMonitor = new HeadsetMonitor(c, eventLog);
        bluetoothMonitor = new BluetoothMonitor(c, eventLog);
        callStateMonitor = new CallStateMonitor(c, eventLog);
        speakerMonitor = new SpeakerMonitor(c, eventLog);
    }

    public void startTracking() {

        // Logged before the monitors start, so their start-time snapshots, such as a headset
        // already plugged in or a call already off hook, follow it in the log.
        eventLog.add(new DrivingStartEvent());

        // Start runners
        bluetoothMonitor.startMonitoring();
        headsetMonitor.startMonitoring();

        callStateMonitor.startMonitoring();

        speakerMonitor.startMonitoring();
    }

    public void stopTracking() {

        eventLog.add(new DrivingStopEvent());

        // Stop runners
        bluetoothMonitor.stopMonitoring();
        headsetMonitor.stopMonitoring();
        callStateMonitor.stopMonitoring();
        speakerMonitor.stopMonitoring();
    }

    class DrivingStartEvent extends BaseEvent {
        public DrivingStartEvent() {
            setTimestamp(System.currentTimeMillis());
            // driving start event
            eventType = 7;
        }
    }

    /**
     * Type 6 is what EventAnalyzer treats as driving stop: it closes any open call's duration and
     * resets all accessory state. EventAnalyzer has no branch for type 7.
     */
    class DrivingStopEvent extends BaseEvent {
        public DrivingStopEvent() {
            setTimestamp(System.currentTimeMillis());
            // driving stop event
            eventType = 6;
        }
    }
}
