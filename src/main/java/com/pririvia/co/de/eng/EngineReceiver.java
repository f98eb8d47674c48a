package com.pririvia.co.de.eng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.sensor.TripRecorderService;

/**
 * Joins detection to recording. A geofence exit starts the speed check and an entry withdraws its
 * ids from it; a trip start seen by the speed check starts the recorder.
 */
public class EngineReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.pririvia.dt.TDGTr".equals(action)) {
            Bundle extras = new Bundle();
            extras.putString("com.pririvia.dt.TDGTrTriggeredIds", intent.getStringExtra("com.pririvia.dt.TDGTrTriggeredIds"));
            if ("out".equals(intent.getStringExtra("com.pririvia.dt.TDGTrType"))) {
                SpeChService.start("com.pririvia.dt.startgps", extras, context);
            } else if ("in".equals(intent.getStringExtra("com.pririvia.dt.TDGTrType"))) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ge_en_tr").putExtras(extras));
            }
        } else if ("com.pririvia.dt.TStD".equals(action)) {
            TripRecorderService.start(context, intent.getBooleanExtra("u_m_std", false));
        }
    }
}
