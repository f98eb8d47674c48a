/*
 * Records wired headset plug changes as WiredHeadsetEvent entries (type 1) in the shared EventLog.
 * A receiver for ACTION_HEADSET_PLUG writes plugState 1 for a headset with a microphone plugged in
 * and 2 for other reports that name a microphone. startMonitoring registers that receiver and also
 * logs a plugged-in entry if a wired headset is already on. stopMonitoring unregisters the
 * receiver.
 */
package com.pririvia.co.common.rese.distraction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.pririvia.co.common.rese.distraction.EventLog.BaseEvent;
import com.google.gson.annotations.SerializedName;

/**
 * 
 * @class HeadsetMonitor
 * 
 *        Broadcast Receiver for headset events
 */
public class HeadsetMonitor {

    public static final String TAG      = HeadsetMonitor.class.getCanonicalName();

    private BroadcastReceiver  headsetReceiver;
    private Context            context;
    private EventLog           eventLog = null;

    public HeadsetMonitor(Context context, EventLog eventLog) {
        this.context = context;
        this.eventLog = eventLog;

        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

                    WiredHeadsetEvent event = new WiredHeadsetEvent();
                    int state = intent.getIntExtra("state", -1);
                    int microphone = intent.getIntExtra("microphone", 0);

                    // Example: state 1 with microphone 1 logs plugState 1; state 0 with microphone
                    // 1 logs plugState 2; microphone 0 logs nothing at all. EventAnalyzer reads 1
                    // as connected and 2 as disconnected.
                    if (state == 1 && microphone == 1) {

                        event.plugState = 1;
                        HeadsetMonitor.this.eventLog.add(event);

                    } else if (microphone == 1) {

                        event.plugState = 2;
                        HeadsetMonitor.this.eventLog.add(event);
                    }
                }
            }
        };

    }

    // Methods
    public void startMonitoring() {
        if (headsetReceiver != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(headsetReceiver, filter);

            // Headset is already plugged in, so the receiver
            // wont catch it
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // This snapshot logs plugState 1 whether or not the headset has a microphone.
            if (audioManager.isWiredHeadsetOn()) {
                WiredHeadsetEvent event = new WiredHeadsetEvent();
                event.plugState = 1;
                eventLog.add(event);
            }

        }
    }

    public void stopMonitoring() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // this must follow startMonitoring.
        if (headsetReceiver != null) {
            context.unregisterReceiver(headsetReceiver);
        }
    }

    class WiredHeadsetEvent extends BaseEvent {
        @SerializedName(value = "trigger_event")
        public int plugState;

        public WiredHeadsetEvent() {
            setTimestamp(System.currentTimeMillis());
            // headset plug event
            eventType = 1;
        }

    }
}
