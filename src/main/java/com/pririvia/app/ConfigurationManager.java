package com.pririvia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.coord.SystemUtils;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.co.de.eng.periodic.PeriodicPolicyRegistry;
import com.pririvia.io.network.NetworkRequests;
import com.pririvia.io.network.light.LightRequest;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.ConfigResponse;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigurationManager extends Service {
    public static final String TAG = ConfigurationManager.class.getCanonicalName();
    /**
     * Guards the requesting flag and the wake lock checks across starts and finishRequest.
     */
    public static final Object lock = new Object();

    /**
     * One wake lock shared by every start. It is not reference-counted, so a single release drops
     * it.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private AtomicBoolean requesting = new AtomicBoolean(false);

    private static synchronized PowerManager.WakeLock acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ConfigurationManager.class.getCanonicalName());
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    /**
     * Takes the wake lock before the service starts, so the device stays awake until finishRequest
     * or onDestroy releases it. force skips the 24-hour wait.
     */
    public static void start(Context context, boolean force) {
        Intent intent = new Intent(context, ConfigurationManager.class);
        intent.putExtra("qool", force);
        acquireWakeLock(context.getApplicationContext()).acquire();
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lock) {
            // Logged-out devices retry in 5 minutes (300000 ms) without sending a request.
            if (!DeviceInfo.isLoggedIn()) {
                scheduleAlarm(System.currentTimeMillis() + 300000L);
                finishRequest();
            } else if (!requesting.get()) {
                PowerManager.WakeLock wl = acquireWakeLock(getApplicationContext());
                if (!wl.isHeld()) {
                    wl.acquire();
                }
                // Drops any pending alarm. Each path below either schedules a new one or sends a
                // request.
                cancelAlarm();
                final long lastTime = AppManager.getInstance().getState().getStore().getLastCheckTime();
                long oneDay = AlarmManager.INTERVAL_DAY;
                // Alarm starts arrive without the qool extra, so they are never forced. Within 24
                // hours of the last applied config, this waits until exactly 24 hours after it.
                if (((System.currentTimeMillis() - lastTime) < oneDay) && !intent.getBooleanExtra("qool", false)) {
                    scheduleAlarm(lastTime + oneDay);
                    finishRequest();
                } else {
                    SystemUtils.reportAppLaunch(12);
                    requesting.set(true);
                    NetworkRequests.requestConfig(AppManager.getInstance().getState().getStore().getCompanyId(),
                            AppManager.getInstance().getState().getStore().getCompanyVersion(), this,
                            new LightRequest.ResponseCallback() {
                                @Override
                                public void onResponse(BaseResponse response) {
                                    handleResponse(response);
                                }
                            });
                }
            }
            return START_NOT_STICKY;
        }
    }

    private void finishRequest() {
        synchronized (lock) {
            requesting.set(false);
            PowerManager.WakeLock wl = acquireWakeLock(getApplicationContext());
            if (wl.isHeld()) {
                wl.release();
            }
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        PowerManager.WakeLock wl = acquireWakeLock(getApplicationContext());
        if (wl.isHeld()) {
            wl.release();
        }
        super.onDestroy();
    }

    /**
     * A response of another request type releases the lock without rescheduling.
     */
    private void handleResponse(BaseResponse response) {
        if (response.getRequestType() != 2) {
            finishRequest();
        } else {
            ConfigResponse configResponse = (ConfigResponse) response;
            // Codes 2 and 4 retry in 10 minutes and 3 in 24 hours. Other codes schedule nothing.
            switch (configResponse.getResultCode()) {
                case 2:
                case 4:
                    scheduleAlarm(System.currentTimeMillis() + 10 * 60 * 1000L);
                    break;
                case 3:
                    scheduleAlarm(System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
                    break;
                case 1:
                    long nextCheck = System.currentTimeMillis();
                    // Passes true when the stored config version is 0. Only a successful apply
                    // updates the last config time and notifies listeners. A failed apply is
                    // logged and retried in 30 minutes.
                    if (AppManager.getInstance().getState().getSettings().setConfig(configResponse.getRawJson(), AppManager.getInstance().getState().getStore().getCompanyVersion() == 0)) {
                        AppManager.getInstance().getState().getStore().setLastCheckTime(nextCheck);
                        nextCheck += 24 * 60 * 60 * 1000L;
                        scheduleAlarm(nextCheck);

                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.drvway.b_a_co_up"));
                        PeriodicPolicyRegistry.dispatchEvent(2);
                    }
                    else {
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.config_request, "cID: " + AppManager.getInstance().getState().getStore().getCompanyId() + ", cIDVer: " + AppManager.getInstance().getState().getStore().getCompanyVersion() + ";");
                        scheduleAlarm(nextCheck + 30 * 60 * 1000);
                    }

                    break;
            }
            finishRequest();
        }
    }

    /**
     * triggerTime is an absolute wall-clock time in milliseconds, not an interval. It uses the same
     * request code and intent as cancelAlarm, so a new alarm replaces the pending one.
     */
    public void scheduleAlarm(long triggerTime) {
        // Schedule the next Alarm
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), ConfigurationManager.class), 0));
    }

    private void cancelAlarm() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Errors are printed and ignored, so a failed cancel never blocks the start.
            am.cancel(PendingIntent.getService(this, 0, new Intent(this, ConfigurationManager.class), 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
