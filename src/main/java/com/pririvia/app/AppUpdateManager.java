package com.pririvia.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.pririvia.io.network.NetworkRequests;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.io.network.light.LightRequest;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.MarketVersionResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Started service that compares the store version with the installed one once the scheduled check
 * time has passed, then stops itself.
 */
public class AppUpdateManager extends Service {
    public static final String TAG = AppUpdateManager.class.getCanonicalName();
    /**
     * Shared across starts. start acquires it and onDestroy releases it. It is not
     * reference-counted, so one release drops it however many acquires ran.
     */
    private static volatile PowerManager.WakeLock wakeLock = null;

    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd-MM-yyyy");

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkForUpdate();
        return START_NOT_STICKY;
    }

    public void checkForUpdate() {
        // Before the stored next-check time, the service only stops.
        if (AppManager.getInstance().getState().getStore().getNextUpdateCheckTime() <= System.currentTimeMillis()) {
            long lastUpdate = AppManager.getInstance().getState().getStore().getLastUpdateCheckTime();
            Calendar calendar = Calendar.getInstance();
            int today = calendar.get(Calendar.DAY_OF_YEAR);
            calendar.setTimeInMillis(lastUpdate);

            // The first check on a different day of year restarts the retry count.
            if (calendar.get(Calendar.DAY_OF_YEAR) != today) {
                AppManager.getInstance().getState().getStore().setLastUpdateCheckTime(System.currentTimeMillis());
                AppManager.getInstance().getState().getStore().setUpdateCheckCount(0);
            }
            if (NetworkUtils.isNetworkAvailable(this)) {
                requestMarketVersion();
            } else {
                // With no network, the attempt counts as failed and is retried as
                // scheduleNextCheck decides.
                scheduleNextCheck(false);
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    private void requestMarketVersion() {
        // While a drive is active, no request is sent and the attempt counts as failed.
        if (!DrivingState.getInstance().isActive()) {
            NetworkRequests.getMarketVersion(this, new LightRequest.ResponseCallback() {
                @Override
                public void onResponse(BaseResponse response) {
                    if ((response == null) || (response.getResultCode() != 1)) {
                        scheduleNextCheck(false);
                    } else {
                        if (response.getRequestType() == 11) {
                            String resultData = ((MarketVersionResponse) response).getVersion();
                            if (!TextUtils.isEmpty(resultData)) {
                                // Takes the text that follows this marker plus one more character,
                                // up to the next '<', trimmed.
                                String softwareVersionPrefix = "\"softwareVersion\">";
                                int propPos = resultData.indexOf(softwareVersionPrefix);
                                int startPos = propPos + softwareVersionPrefix.length() + 1;
                                int endPos = resultData.indexOf('<', propPos);
                                String marketVersion = endPos > startPos ? resultData.substring(startPos, endPos).trim() : "";
                                // A marker that is absent or at position 0, or an empty version,
                                // counts as a failed attempt.
                                if (propPos > 0 && marketVersion.length() > 0) {
                                    // A version differing from the installed one, ignoring case,
                                    // is saved. An equal one still counts as a successful check.
                                    if (!marketVersion.equalsIgnoreCase(DeviceInfo.getAppVersion()))
                                        saveUpdateVersion(marketVersion);
                                    scheduleNextCheck(true);
                                } else {
                                    scheduleNextCheck(false);
                                }
                            } else {
                                scheduleNextCheck(false);
                            }
                        }
                    }
                    // Runs for every response. Request types other than 11 stop without scheduling
                    // a next check.
                    stopSelf();
                }
            });
        } else {
            scheduleNextCheck(false);
            stopSelf();
        }
    }

    private void saveUpdateVersion(String version) {
        AppManager.getInstance().getState().getSession().processFile(version, getApplicationContext());
    }

    /**
     * Failures retry one hour later until the count reaches 5. Success or the fifth attempt moves
     * to 11:00 the next day. For example, a count of 4 after the increment gives +1 hour, and a
     * count of 5 gives the next day.
     */
    private void scheduleNextCheck(boolean succeeded) {
        int count = AppManager.getInstance().getState().getStore().getUpdateCheckCount() + 1;
        AppManager.getInstance().getState().getStore().setLastUpdateCheckTime(System.currentTimeMillis());
        AppManager.getInstance().getState().getStore().setUpdateCheckCount(count);

        Calendar calendar = Calendar.getInstance();

        if (!succeeded && count < 5) {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            AppManager.getInstance().getState().getStore().setNextUpdateCheckTime(calendar.getTimeInMillis());
        } else {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 11);
            calendar.set(Calendar.MINUTE, 0);
            AppManager.getInstance().getState().getStore().setNextUpdateCheckTime(calendar.getTimeInMillis());
        }
    }

    @Override
    public void onDestroy() {
        PowerManager.WakeLock wl = acquireWakeLock(getApplicationContext());
        if (wl.isHeld()) {
            wl.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void start(Context context) {
        // Only starts once the next check time has passed. The wake lock is taken before
        // startService, so the device stays awake until onDestroy.
        if (AppManager.getInstance().getState().getStore().getNextUpdateCheckTime() <  System.currentTimeMillis() ) {
            final Intent intent = new Intent(context, AppUpdateManager.class);
            acquireWakeLock(context.getApplicationContext()).acquire();
            context.startService(intent);
        }
    }

    private static synchronized PowerManager.WakeLock acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }
}
