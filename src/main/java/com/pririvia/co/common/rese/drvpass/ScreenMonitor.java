package com.pririvia.co.common.rese.drvpass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pririvia.co.common.rese.distraction.EventLog;
import com.pririvia.co.common.rese.distraction.EventLog.BaseEvent;
import com.pririvia.coord.SystemUtils;
import com.google.gson.annotations.SerializedName;

/**
 * @class ScreenMonitor
 *
 *        Logs the screen turning on and off while driving. EventAnalyzer turns each span from on
 *        to off into a DistractedDrivingEvent.
 */
public class ScreenMonitor {

    public static final String TAG = ScreenMonitor.class.getCanonicalName();

    private BroadcastReceiver screenReceiver;
    private Context context;
    private EventLog eventLog;

    public ScreenMonitor(Context context, EventLog eventLog) {
        this.context = context;
        this.eventLog = eventLog;

        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ScreenMonitor.this.eventLog.add(new ScreenEvent(Intent.ACTION_SCREEN_ON.equals(intent.getAction())));
            }
        };
    }

    public void startMonitoring() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(screenReceiver, filter);

        // A screen that is already on sends no broadcast.
        if (SystemUtils.isScreenOn2(context)) {
            eventLog.add(new ScreenEvent(true));
        }
    }

    public void stopMonitoring() {
        context.unregisterReceiver(screenReceiver);
    }

    /**
     * eventType 3 routes this to EventAnalyzer.handleScreenEvent.
     */
    public static class ScreenEvent extends BaseEvent {
        @SerializedName(value = "screen_on")
        public boolean screenOn;

        public ScreenEvent(boolean screenOn) {
            setTimestamp(System.currentTimeMillis());
            // screen state event
            eventType = 3;
            this.screenOn = screenOn;
        }
    }
}
