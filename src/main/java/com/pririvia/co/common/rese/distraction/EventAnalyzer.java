package com.pririvia.co.common.rese.distraction;

import android.telephony.TelephonyManager;

import com.pririvia.co.common.rese.distraction.BluetoothMonitor.BluetoothDeviceEvent;
import com.pririvia.co.common.rese.distraction.EventLog.BaseEvent;

import java.util.ArrayList;

/**
 * Replays an EventLog in order as a state machine and builds one PhoneCallEvent for each OFFHOOK
 * seen while no call is open.
 */
public class EventAnalyzer {

    // Bluetooth
    private boolean bluetoothHeadsetConnected = false;
    private boolean bluetoothHandsFreeConnected = false;

    // Wired Headset
    private boolean wiredHeadsetConnected = false;

    // Speaker
    private boolean speakerOn = false;

    // Ringing
    private boolean ringing = false;

    // Idle
    private boolean idle = true;

    // Car kit
    private boolean carkitConnected = false;

    // Phone call
    private PhoneCallEvent currentCall = null;

    public ArrayList<PhoneCallEvent> analyze(EventLog eventLog) {


        // initialize phone calls array
        ArrayList<PhoneCallEvent> callList = new ArrayList<PhoneCallEvent>();

        // Only currentCall is reset. Accessory, ringing and idle flags carry over from an earlier
        // analyze run unless a driving stop event reset them.
        currentCall = null;

        // Loop through events
        for (BaseEvent event : eventLog.getEvents()) {
            handleCallState(event, callList);
            handleBluetoothDevice(event);
            handleWiredHeadset(event);
            handleSpeakerEvent(event);
            handleDrivingStop(event);
        }

        return callList;
    }

    /**
     * handles call state events - on call vs in call
     *
     * @param event
     * @param callList
     */
    private void handleCallState(BaseEvent event, ArrayList<PhoneCallEvent> callList) {
        // phone call state event
        if (event.eventType == 2) {

            // If off hook, then the phone call started at
            // our timestamp.
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(((CallStateMonitor.CallStateEvent) event).callState)) {
                // We generate a "call started" event.
                // create new call if one wasn't already present.
                if (currentCall == null) {
                    // Type: ringing before OFFHOOK gives 0. Otherwise idle gives 2, else 1.
                    currentCall = new PhoneCallEvent(event.timestamp);
                    callList.add(currentCall);

                    // Determine call type
                    if (ringing)
                        currentCall.setType(0); // Incoming call
                    else if (idle)
                        currentCall.setType(2);
                    else
                        currentCall.setType(1);
                }

                // Add accessories
                if (bluetoothHandsFreeConnected)
                    currentCall.addAccessory(8); // Bluetooth
                                                 // handsfree connected
                if (wiredHeadsetConnected)
                    currentCall.addAccessory(4); // Wired headset connected
                // Accessories are added again on every OFFHOOK, including repeats for an open
                // call. The set keeps each code once. Codes are 2 speaker, 4 wired, 8 Bluetooth
                // (headset and hands-free share it) and 16 car kit.
                if (bluetoothHeadsetConnected)
                    currentCall.addAccessory(8); // Bluetooth headset connected
                if (speakerOn)
                    currentCall.addAccessory(2); // Speaker
                if (carkitConnected)
                    currentCall.addAccessory(16); // Car kit

                // We are no longer ringing or idle
                ringing = false;
                idle = false;

            }

            // If idle, the current call has ended
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(((CallStateMonitor.CallStateEvent) event).callState)) {
                // Set call duration
                if (currentCall != null) {
                    // Duration in ms from OFFHOOK to IDLE. For example, 1000 to 61000 gives 60000.
                    // A call never closed keeps duration 0.
                    currentCall.setDuration(event.timestamp - currentCall.getStartTime());
                }

                // Clear call; a ring that ended here was missed
                currentCall = null;
                ringing = false;
                idle = true;
            }

            // If ringing, the next call is an incoming one
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(((CallStateMonitor.CallStateEvent) event).callState)) {
                // Affects only the type of the next call created.
                ringing = true;
                idle = false;
            }
        }
    }

    private void handleSpeakerEvent(BaseEvent event) {
        // uses call speaker - state
        if (event.eventType == 8) {
            // Turning the speaker off clears the flag but never removes code 2 from an open call.
            // Accessories only accumulate.
            if (((SpeakerMonitor.SpeakerEvent) event).speakerStatus) {
                speakerOn = true;
                if (currentCall != null)
                    currentCall.addAccessory(2);
            } else {
                speakerOn = false;
            }
        }
    }

    // wired headset
    private void handleWiredHeadset(BaseEvent event) {
        if (event.eventType == 1) {
            if (((HeadsetMonitor.WiredHeadsetEvent) event).plugState == 1) {
                wiredHeadsetConnected = true;
                if (currentCall != null)
                    currentCall.addAccessory(4);
            }

            // Clears the flag only. Code 4 already on the call stays.
            if (((HeadsetMonitor.WiredHeadsetEvent) event).plugState == 2) {
                wiredHeadsetConnected = false;
            }
        }
    }

    /**
     * Device - bluetooth -connected -disconnected
     *
     * @param event
     */
    private void handleBluetoothDevice(BaseEvent event) {
        if (event.eventType == 5) {
            BluetoothDeviceEvent btEvent = (BluetoothDeviceEvent) event;
            boolean isHandsFreeFound = updateBluetoothHandsFree(btEvent);
            boolean isHeadsetFound = updateBluetoothHeadset(btEvent);

            // Could potentially be ANY bluetooth device so we check
            if (!isHandsFreeFound && !isHeadsetFound) {
                // if we see something, of any class, we have detected a potential dock
                // so we turn on the flag for potential carkit.
                if (btEvent.triggerId == 2) {
                    // Any connecting device outside the headset and hands-free classes counts as a
                    // car kit. Disconnects never clear this; only a driving stop does.
                    carkitConnected = true;
                    if (currentCall != null)
                        currentCall.addAccessory(16);
                }
            }
        }
    }

    /**
     * Return if headset is found
     *
     * @param btEvent
     * @return
     */
    private boolean updateBluetoothHeadset(BluetoothDeviceEvent btEvent) {
        boolean isHeadsetFound = false;
        // wearable headset (1028) or headphones (1048)
        if (btEvent.deviceClass == 1028 ||
                btEvent.deviceClass == 1048) {
            isHeadsetFound = true;
        }

        // Code 8 is also used for hands-free, so the call cannot tell the two apart.
        if (btEvent.triggerId == 2 && isHeadsetFound) {
            bluetoothHeadsetConnected = true;
            if (currentCall != null)
                currentCall.addAccessory(8); // Bluetooth handsfree
        }

        if (btEvent.triggerId == 0 && isHeadsetFound) {
            bluetoothHeadsetConnected = false;
        }

        return isHeadsetFound;
    }

    /**
     * Return if Handsfree kit found
     *
     * @param btEvent
     * @return
     */
    private boolean updateBluetoothHandsFree(BluetoothDeviceEvent btEvent) {
        boolean isHandsFreeFound = false;
        // handsfree (1032) or car audio (1056)
        if (btEvent.deviceClass == 1032 ||
                btEvent.deviceClass == 1056) {
            isHandsFreeFound = true;
        }

        if (btEvent.triggerId == 2 && isHandsFreeFound) {
            bluetoothHandsFreeConnected = true;
            if (currentCall != null)
                currentCall.addAccessory(8); // Bluetooth handsfree
        }

        if (btEvent.triggerId == 0 && isHandsFreeFound) {
            bluetoothHandsFreeConnected = false;
        }

        return isHandsFreeFound;
    }

    /**
     * Driving stopped
     *
     * @param event
     */
    private void handleDrivingStop(BaseEvent event) {
        if (event.eventType == 6) {
            // Set call ended
            if (currentCall != null) {
                // currentCall stays set, so a later IDLE overwrites this with a duration measured
                // to the IDLE.
                currentCall.setDuration(event.timestamp - currentCall.getStartTime());
            }

            // Reset all state
            bluetoothHeadsetConnected = false;
            bluetoothHandsFreeConnected = false;
            wiredHeadsetConnected = false;
            speakerOn = false;
            ringing = false;
            // Set back so the first unrung call of the next drive gets type 2.
            idle = true;
            carkitConnected = false;
        }
    }

}
