/*
 * A background service sends two status requests for the signed-in driver and combines the answers
 * into one result for the registration callback. start stores the callback, takes a partial wake
 * lock and starts the service; onStartCommand sends both requests unless a run is already active.
 * Each response fills its own status field, and scheduleNext acts only once both have arrived. It
 * reports the combined result, persists it if it changed, records the next run time and stops the
 * service. onDestroy then releases the wake lock and clears the running flag.
 */
package com.pririvia.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.io.network.NetworkRequests;
import com.pririvia.io.network.light.LightRequest;
import com.pririvia.io.network.light.request.AResponse;
import com.pririvia.io.network.light.request.BaseResponse;

import java.util.concurrent.atomic.AtomicBoolean;

public class BGLoader extends Service {
    public static final String TAG = BGLoader.class.getCanonicalName();
    /**
     * One static lock shared by all runs. It is not reference counted, so a single release frees
     * it however many times start acquired it.
     */
    private static volatile PowerManager.WakeLock wakeLock = null;
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * -1 means no response yet and 0 means a response came back without result code 1. Any other
     * value is the status carried in the response.
     */
    private int loadStatus = -1;
    private int cancelStatus = -1;

    /**
     * Static so that the service instance, which is started by an Intent, can reach the callback
     * passed to start.
     */
    private static DrivewaySDKInterpreter.SDKRegCallback callback;

    /**
     * Runs the check for the callback; the wake lock holds until the service stops.
     */
    public static void start(Context context, DrivewaySDKInterpreter.SDKRegCallback regCallback) {
        callback = regCallback;
        // Acquired on the application context before startService, so the device stays awake until
        // onDestroy releases the lock.
        getWakeLock(context.getApplicationContext()).acquire();
        context.startService(new Intent(context, BGLoader.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A startService call during an active run does not send the requests a second time.
        if (!running.get()) {
            startRequests();
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    private void startRequests() {
        running.set(true);
        String driverGuid = SdkConfig.getInstance().getDriverGuid();

        // Without a driver guid the callback gets -1 and the service stops without sending any
        // request.
        if (TextUtils.isEmpty(driverGuid)) {
            callback.onReceiveResult(-1, null);
            stopSelf();
        } else {
            String keyfile = SdkConfig.getInstance().getKeyfileContent(getApplicationContext());

            // request load status
            NetworkRequests.requestLoadStatus(getApplicationContext(), getPackageName(), driverGuid,
                new LightRequest.ResponseCallback() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        // Responses of any other request type are ignored, so only this request
                        // can fill loadStatus.
                        if (response.getRequestType() == 705) {
                            loadStatus = 0;  // mark it as response is received

                            if (response.getResultCode() == 1) {
                                loadStatus = ((AResponse)response).getStatus();
                            }

                            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "bg.li:" + loadStatus);

                            // Both callbacks call scheduleNext, and whichever answers second
                            // produces the result.
                            scheduleNext();
                        }
                    }
                }
            );

            // request cancel status
            NetworkRequests.requestCancelStatus(getApplicationContext(), getPackageName(), keyfile,
                new LightRequest.ResponseCallback() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if (response.getRequestType() == 706) {
                            cancelStatus = 0;  // mark it as response is received

                            if (response.getResultCode() == 1) {
                                cancelStatus = ((AResponse)response).getStatus();
                            }

                            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "bg.ce:" + cancelStatus);

                            scheduleNext();
                        }
                    }
                }
            );
        }

    }

    private void scheduleNext() {
        // wait for both requests completion
        if (loadStatus == -1 || cancelStatus == -1) {
            return;
        }

        // A 3 from either request wins, then a 2. Otherwise the result is 1, and if either answer
        // was 0 the next run is one hour away instead of one day. For example load 1 and cancel 0
        // give 1 with 3,600,000 ms, while load 2 and cancel 0 give 2 with the full day. 86,400,000
        // fits in an int.
        int result = 1;
        int interval = 86400 * 1000;  // 1 day

        if (loadStatus == 3 || cancelStatus == 3) {
            result = 3;
        } else {
            // check if one of the statuses is 2
            if (loadStatus == 2 || cancelStatus == 2) {
                result = 2;
            } else if (loadStatus == 0 || cancelStatus == 0) {
                // status response error
                interval = 3600 * 1000;  //1 hour
            }

        }

        // notify callback about result
        callback.onReceiveResult(result, null);

        // save result
        if (SdkConfig.getInstance().getLastResult() != result) {
            SdkConfig.getInstance().setLastResult(result);
            SdkConfig.getInstance().persist(getApplicationContext());
        }

        scheduleAlarm(interval);
    }

    private void scheduleAlarm(int interval) {
        // store the time of the next run
        SdkConfig.getInstance().setNextRunTime(System.currentTimeMillis() + interval);

        // Stopping triggers onDestroy, which releases the wake lock and resets running.
        stopSelf();
    }

    /**
     * Synchronized so that concurrent first calls create only one lock.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.setReferenceCounted(false);
        }

        return wakeLock;
    }

    @Override
    public void onDestroy() {
        PowerManager.WakeLock lock = getWakeLock(getApplicationContext());
        if (lock.isHeld()) {
            lock.release();
        }

        running.set(false);

        super.onDestroy();
    }
}
