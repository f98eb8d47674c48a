package com.pririvia.co.common.rese.distraction;

import android.content.Context;
import android.media.AudioManager;

import com.pririvia.co.common.rese.distraction.EventLog.BaseEvent;
import com.google.gson.annotations.SerializedName;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Utility to monitor if speaker has been turned on, we poll via timer task - every 1.5 seconds
 *
 */
public class SpeakerMonitor {

    public static final String TAG = SpeakerMonitor.class.getCanonicalName();

    // Speaker status
    private boolean speakerOn = false;

    private EventLog eventLog;
    private Context context;
    private AudioManager audioManager;

    /**
     * Each startMonitoring creates a new Timer, and stopMonitoring cancels only the latest one.
     */
    Timer timer;

    public SpeakerMonitor(Context c, EventLog log) {
        this.context = c;
        this.eventLog = log;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Start monitoring
     */
    public void startMonitoring() {
        // Kick off polling

        timer = new Timer();
        TimerTask tt = new TimerTask() {

            @Override
            public void run() {
                // speakerOn starts false and survives stop and start. The first poll logs only if
                // the speaker is on, and a change made while stopped is logged at the next first
                // poll.
                boolean currentSpeakerMode = audioManager.isSpeakerphoneOn();

                //if speaker turned on or off - log event
                if (speakerOn != currentSpeakerMode) {
                    eventLog.add(new SpeakerEvent(currentSpeakerMode));
                }

                // save current speaker
                speakerOn = currentSpeakerMode;
            }

        };

        Long delay = 0L;
        Long period = 1500L;
        // First poll is immediate, then every 1500 ms. A toggle is logged up to about 1.5 s late,
        // and one shorter than a period can be missed.
        timer.schedule(tt, delay, period);
    }

    public void stopMonitoring() {
        // Clear timer
        timer.cancel();
    }

    /**
     * Speaker event occurrence
     */
    class SpeakerEvent extends BaseEvent {
        @SerializedName(value = "speaker_status")
        public boolean speakerStatus;

        public SpeakerEvent(boolean speakerStatus) {
            setTimestamp(System.currentTimeMillis());
            // speaker state event
            eventType = 8;
            this.speakerStatus = speakerStatus;
        }
    }

}
