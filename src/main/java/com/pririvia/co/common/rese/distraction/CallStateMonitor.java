package com.pririvia.co.common.rese.distraction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.pririvia.app.AppManager;
import com.pririvia.co.common.rese.distraction.EventLog.BaseEvent;
import com.google.gson.annotations.SerializedName;

/**
 * 
 * @class CallStateMonitor
 * 
 *        Monitor call state events
 */
public class CallStateMonitor {

    public static final String TAG             = CallStateMonitor.class.getCanonicalName();

    private BroadcastReceiver  phoneStateReceiver;
    private Context            context;
    private EventLog           eventLog        = null;
    /**
     * Starts as "", so the first state broadcast is always logged.
     */
    private String             lastState       = "";
    AudioManager audioManager = (AudioManager) AppManager.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);

    public CallStateMonitor(Context c, EventLog log) {
        this.context = c;
        this.eventLog = log;

        phoneStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                // Phone state broadcasts can repeat a state. Only changes are logged.
                if (eventLog != null && !lastState.equals(state)) {
                    lastState = state;
                    eventLog.add(new CallStateEvent(state));
                }
            }
        };
    }

    /**
     * Start listening for call state
     */
    public void startMonitoring() {

        if (phoneStateReceiver != null) {
            IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            context.registerReceiver(phoneStateReceiver, filter);
        }

        // check if we are already in off hook mode
        if (isInCallMode(context)) {
            // Covers a call already in progress, for which no broadcast arrives. This skips
            // lastState, so a later OFFHOOK broadcast is still logged, and EventAnalyzer only adds
            // accessories to the open call.
            eventLog.add(new CallStateEvent(TelephonyManager.EXTRA_STATE_OFFHOOK));
        }

    }

    /*
     * Stop Listening to call state
     */
    public void stopMonitoring() {

        if (phoneStateReceiver != null) {
            context.unregisterReceiver(phoneStateReceiver);
        }

    }

    /**
     * Do a quick check to see if the phone is in the CALL mode.
     * 
     * @param context
     * @return true - if on call
     */
    boolean isInCallMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_CALL counts. MODE_IN_COMMUNICATION does not.
        return audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * Event structure for logging. Serializable.
     */
    class CallStateEvent extends BaseEvent {
        @SerializedName(value = "callState")
        public String callState;

        public CallStateEvent(String callState) {
            setTimestamp(System.currentTimeMillis());
            // phone call state event
            eventType = 2;
            this.callState = callState;
        }
    }
}
