/*
 * Background service that fetches driving tips from the server at most once a day and keeps the
 * device awake while it does so. start takes a shared partial wake lock and starts the service.
 * onStartCommand then either defers with an alarm or sends one tips request, and handleResponse
 * stores the result, sets the next alarm and calls finishCheck, which drops the lock and stops the
 * service. SYNC_LOCK guards the running flag and the wake lock across these steps, and the last
 * check time in the driver store drives the daily throttle.
 */
package com.pririvia.bestdriver.app.conf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.pririvia.app.DeviceInfo;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.io.RucRequests;
import com.pririvia.bestdriver.io.light.TipsResponse;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.io.network.light.LightRequest;
import com.pririvia.io.network.light.request.BaseResponse;

import java.util.concurrent.atomic.AtomicBoolean;

public class TipsManager extends Service {

    public static final String CANONICAL_NAME = TipsManager.class.getCanonicalName();
    public static final String BOOT_LAUNCH_EXTRA = TipsManager.class.getName() + ".is_boot_launch";

    public static final Object SYNC_LOCK = new Object();

    /**
     * There is one lock for the whole process, created lazily. It is not reference counted, so a
     * single release frees it however many times acquire was called.
     */
    private static WakeLock wakeLock = null;

    private AtomicBoolean running = new AtomicBoolean(false);

    private synchronized static WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TipsManager.class.getCanonicalName());
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    public static void start(Context context, boolean isBootLaunch) {
        Intent intent = new Intent(context, TipsManager.class);
        intent.putExtra(BOOT_LAUNCH_EXTRA, isBootLaunch);
        // The lock is taken before startService so the device stays awake until onStartCommand
        // runs.
        getWakeLock(context.getApplicationContext()).acquire();
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (SYNC_LOCK) {
            if (!DeviceInfo.isLoggedIn()) {
                // Without a login no request is sent, and the check is retried five minutes later.
                scheduleAlarm(System.currentTimeMillis() + 5 * 60 * 1000);
                finishCheck();
            } else if (!running.get()) {
                WakeLock wakeLock = TipsManager.getWakeLock(getApplicationContext());
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }

                // Any pending alarm is dropped here; the branches below either set a new one at
                // once or leave that to handleResponse.
                cancelAlarm();

                long lastCheck = AppHolder.getDriverStore().getTipsLastUpdate();

                // INTERVAL_DAY is 24 hours, and a boot launch skips this throttle. E.g. last check
                // at 10:00 and a start at 18:00 set the alarm for 10:00 the next day.
                if (!intent.getBooleanExtra(BOOT_LAUNCH_EXTRA, false) && (System.currentTimeMillis() - lastCheck < AlarmManager.INTERVAL_DAY)) {
                    scheduleAlarm(lastCheck + AlarmManager.INTERVAL_DAY);
                    finishCheck();
                } else {
                    running.set(true);

                    RucRequests.sendTips(AppHolder.getDriverStore().getTipsVersion(), this, new LightRequest.ResponseCallback() {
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

    private void finishCheck() {
        synchronized (SYNC_LOCK) {
            running.set(false);
            WakeLock wakeLock = TipsManager.getWakeLock(getApplicationContext());
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        WakeLock wakeLock = TipsManager.getWakeLock(getApplicationContext());
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }


    private void handleResponse(BaseResponse response) {

        TipsResponse tipsResponse;

        // A response of any other request type ends the check without scheduling a new alarm.
        if (response.getRequestType() != 700) {
            finishCheck();
            return;
        }

        tipsResponse = (TipsResponse) response;

        switch (tipsResponse.getResultCode()) {

            case 1:

                long currentTime = System.currentTimeMillis();

                if (tipsResponse.isEmptyStatus()) {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "Driving tips verions not changed, server_status = 2 ");
                    scheduleNextCheck();

                } else if (tipsResponse.isUnchangedStatus()) {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "Driving tips verions not changed, server_status = 3");
                    // This status resets the stored version to 0 before the 24-hour wait, so the
                    // next request is sent with version 0.
                    AppHolder.getDriverStore().setTipsVersion(0);
                    scheduleNextCheck();

                } else if (tipsResponse.isMessageStatus()) {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "error-checkTripTipsVersion errMessage : " + tipsResponse.getMessage());
                    // The last update time is not changed here. The alarm start 30 minutes later
                    // therefore only sends a request if the stored update is at least a day old;
                    // otherwise the throttle moves it to that update plus a day.
                    scheduleAlarm(System.currentTimeMillis() + 30 * 60 * 1000);//reschedule after 30 min delay

                } else if (tipsResponse.isTipsStatus()) {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "Driving tips verions changed to " + tipsResponse.getVersion());
                    // The version is saved only when setTips reports success, so a failed save
                    // keeps the old version for the next request. The update time and the 24-hour
                    // alarm are set either way.
                    if (AppHolder.getDriverStore().setTips(tipsResponse.getTips())) {
                        AppHolder.getDriverStore().setTipsVersion(tipsResponse.getVersion());
                    }
                    AppHolder.getDriverStore().setTipsLastUpdate(currentTime);
                    AppHolder.getConfig().loadVocabulary(getApplicationContext());

                    scheduleAlarm(currentTime + 24 * 60 * 60 * 1000);
                }

                break;

            case 2:
            case 4:
                scheduleAlarm(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
                break;
            // Unlike codes 2 and 4, code 3 also records the update time, so non-boot starts within
            // the next day are throttled.
            case 3:
                scheduleAlarm(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
                AppHolder.getDriverStore().setTipsLastUpdate(System.currentTimeMillis());
                break;
            // Other codes set no alarm, so the next check waits for another call to start.
            default:
                //nothing
                break;
        }
        finishCheck();
    }

    private void scheduleNextCheck() {
        long currentTime = System.currentTimeMillis();
        scheduleAlarm(currentTime + 24 * 60 * 60 * 1000);
        AppHolder.getDriverStore().setTipsLastUpdate(currentTime);
    }


    public void scheduleAlarm(long time) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        PendingIntent pending = PendingIntent.getService(getApplicationContext(),
                0, new Intent(getApplicationContext(), TipsManager.class), 0);

        // The alarm's intent carries no BOOT_LAUNCH_EXTRA, so a start it triggers reads false and
        // goes through the daily throttle. Reusing request code 0 and the same intent makes each
        // call replace the earlier alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pending);
    }

    private void cancelAlarm() {
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent pending = PendingIntent.getService(
                    this,
                    0,
                    new Intent(this, TipsManager.class), 0);
            alarmManager.cancel(pending);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
