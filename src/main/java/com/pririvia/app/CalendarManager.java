package com.pririvia.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class CalendarManager extends Service {
    public static final String TAG = CalendarManager.class.getCanonicalName();

    private boolean running;

    public static void sendEvent(String name, Bundle params, Context context) {
    }

    /**
     * Stops as soon as it starts and asks not to be restarted, so a start does no work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
