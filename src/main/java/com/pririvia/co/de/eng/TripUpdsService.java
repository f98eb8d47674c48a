/*
 * Sends the stored trip update queue to the server and schedules the next attempt a day later.
 * requestUpdate starts the service when forced or once the stored cutoff time has passed.
 * startUpdate takes a non-reference-counted partial wake lock first, and onDestroy releases it.
 * performUpdate stops early on a zero cutoff, a future cutoff without force, a missing driver id
 * or an empty queue; otherwise it sends asynchronously and stops from the response callback.
 */
package com.pririvia.co.de.eng;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.pririvia.app.AppManager;
import com.pririvia.io.network.NetworkRequests;
import com.pririvia.io.network.light.LightRequest;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.v3.model.TripUpdateQueue;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends pending trip flag updates to the server.
 */
public class TripUpdsService extends Service {

    public static final String canonicalName = TripUpdsService.class.getCanonicalName();
    public static final String FORCE_EXTRA = TripUpdsService.class.getName() + ".is_boot_launch";

    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Set by the first start and cleared in onDestroy; starts arriving meanwhile are ignored.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            //lazily create the wakeLock
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TripUpdsService.class.getCanonicalName());
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }


    /**
     * Checks the cutoff before starting, so an unforced call starts nothing until the cutoff has
     * passed.
     */
    public static void requestUpdate(Context context, boolean ignoreFreq) {
        long cutoffTime = AppManager.getInstance().getState().getStore().getTripUpdatesTime();
        if (ignoreFreq || cutoffTime <= System.currentTimeMillis()) {
            startUpdate(context, ignoreFreq);
        }
    }

    private static void startUpdate(Context context, boolean force) {
        Intent i = new Intent(context, TripUpdsService.class);
        i.putExtra(FORCE_EXTRA, force);
        getWakeLock(context.getApplicationContext()).acquire();
        context.startService(i);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A repeat start while a send is in flight returns at once and leaves the pending request
        // alone.
        boolean firstCall = !running.get();
        if (!firstCall) return START_NOT_STICKY;

        PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        running.set(true);
        boolean force = intent.getBooleanExtra(FORCE_EXTRA, false);
        performUpdate(force);
        return START_NOT_STICKY;
    }

    private void performUpdate(boolean force) {
        long cutoffTime = AppManager.getInstance().getState().getStore().getTripUpdatesTime();
        // A zero cutoff is set to 86 400 000 ms (24 h) ahead without sending, even when forced.
        if (cutoffTime == 0) {
            long nextDay = System.currentTimeMillis() + 86400000L;
            AppManager.getInstance().getState().getStore().setTripUpdatesTime(nextDay);
            stopSelf();
            return;
        }

        // Force skips only this check; the driver id and queue checks still apply.
        if (!force && cutoffTime >= System.currentTimeMillis()) {
            stopSelf();
            return;
        }

        if (AppManager.getInstance().getState().getStore().getDriverGuid() == null) {
            stopSelf();
            return;
        }

        TripUpdateQueue tripUpdateQueue = AppManager.getInstance().getState().getStore().getTripUpdates();
        boolean hasImprovements = tripUpdateQueue != null && !tripUpdateQueue.isEmpty();

        if (!hasImprovements) {
            long nextDay = System.currentTimeMillis() + 86400000L;
            AppManager.getInstance().getState().getStore().setTripUpdatesTime(nextDay);
            stopSelf();
            return;
        }

        NetworkRequests.sendTripUpdates(tripUpdateQueue, getApplicationContext(), new LightRequest.ResponseCallback() {
            @Override
            public void onResponse(BaseResponse response) {
                // Result code 1 clears the queue and moves the cutoff a day ahead; any other code
                // leaves both unchanged. stopSelf runs in either case.
                if (response.getResultCode() == 1) {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "trip flagging done");
                    AppManager.getInstance().getState().getStore().saveTripUpdates(null);
                    long nextDay = System.currentTimeMillis() + 86400000L;
                    AppManager.getInstance().getState().getStore().setTripUpdatesTime(nextDay);
                } else {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "trip flagging failed " + response.getResultCode());
                }
                stopSelf();
            }
        });


    }

    @Override
    public void onDestroy() {
        // running is cleared here so the next start is handled as a first call.
        running.set(false);
        PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
