package com.pririvia.co.de.eng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the running speed check when GPS is switched on or off and when it gains or loses a fix.
 */
public class GpsStateReceiver extends BroadcastReceiver {
    private final SpeChService service;

    public GpsStateReceiver(SpeChService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean enabled = intent.getBooleanExtra("enabled", false);
        if ("android.location.GPS_ENABLED_CHANGE".equals(intent.getAction())) {
            service.setDetecting(enabled);
        } else if ("android.location.GPS_FIX_CHANGE".equals(intent.getAction())) {
            service.setSpeedDetected(enabled);
        }
    }
}
