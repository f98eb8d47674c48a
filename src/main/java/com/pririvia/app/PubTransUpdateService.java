package com.pririvia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.io.network.NetworkRequests;
import com.pririvia.io.network.light.LightRequest;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.PubTransResponse;
import com.pririvia.sdk.SdkConfig;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service that fetches trip types at most once per 24 hours unless forced, and saves them
 * as reminders.
 */
public class PubTransUpdateService extends Service {
    public static final String TAG = PubTransUpdateService.class.getCanonicalName();

    /**
     * A shared wake lock that is not reference-counted. finishUpdate releases it fully.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private AtomicBoolean running = new AtomicBoolean(false);

    private static synchronized PowerManager.WakeLock acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PubTransUpdateService.class.getCanonicalName());
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    /**
     * Does nothing when trip types are disabled, or when the last update is under 24 hours old and
     * not forced. The lock is taken before startService, so the device stays awake until
     * finishUpdate.
     */
    public static void start(Context context, boolean force) {
        if (!SdkConfig.getInstance().isTripTypes())return;

        long lastUpdate = AppManager.getInstance().getState().getStore().getPollTrackLastUpdate();
        long oneDay = 24 * 60 * 60 * 1000L;
        if (((System.currentTimeMillis() - lastUpdate) < oneDay) && !force)return;

        Intent intent = new Intent(context, PubTransUpdateService.class);
        intent.putExtra("qool", force);
        acquireWakeLock(context.getApplicationContext()).acquire();
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Logged-out devices only release the lock. No retry alarm is set.
        if (!DeviceInfo.isLoggedIn()) {
            finishUpdate();
        } else if (running.get() == false) {
            PowerManager.WakeLock wl = acquireWakeLock(getApplicationContext());
            if (!wl.isHeld()) {
                wl.acquire();
            }
            // Clears the pending alarm before deciding. Each branch below either sets a new one or
            // sends a request.
            cancelAlarm();
            final long lastTime = AppManager.getInstance().getState().getStore().getPollTrackLastUpdate();
            long oneDay = 24 * 60 * 60 * 1000L;
            // Alarm starts come straight here without the qool extra, so they are never forced.
            if (((System.currentTimeMillis() - lastTime) < oneDay) && !intent.getBooleanExtra("qool", false)) {
                scheduleAlarm(lastTime + oneDay);
                finishUpdate();
            } else {
                running.set(true);
                NetworkRequests.requestTripTypes(getApplicationContext(), new LightRequest.ResponseCallback() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        handleResponse(response);
                    }
                });
            }
        }
        return START_NOT_STICKY;
    }

    private void handleResponse(BaseResponse response) {
        // Another request type ends the run without rescheduling.
        if (response.getRequestType() != 704) {
            finishUpdate();
        } else {
            PubTransResponse tripTypesResponse = (PubTransResponse) response;
            switch (tripTypesResponse.getResultCode()) {
                // Any result code except 1 is logged and still recorded as an update, so the next
                // try comes 24 hours later.
                default:
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "trip types: failed error: network " + tripTypesResponse.getResultCode());
                    long nextUpdate = System.currentTimeMillis();
                    scheduleAlarm(nextUpdate + 24 * 60 * 60 * 1000L);
                    AppManager.getInstance().getState().getStore().setPollTrackLastUpdate(nextUpdate);
                    finishUpdate();
                    break;
                case 1:
                    // No trips and a server message are both treated as a finished update.
                    if (tripTypesResponse.isNoTrips()) {
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "trip types: nothing to update");
                        long nextUpdateNoTrips = System.currentTimeMillis();
                        scheduleAlarm(nextUpdateNoTrips + 24 * 60 * 60 * 1000L);
                        AppManager.getInstance().getState().getStore().setPollTrackLastUpdate(nextUpdateNoTrips);
                        finishUpdate();
                    } else if (tripTypesResponse.isMessageStatus()) {
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "trip types: " + tripTypesResponse.getMessage());
                        long nextUpdateMessage = System.currentTimeMillis();
                        scheduleAlarm(nextUpdateMessage + 24 * 60 * 60 * 1000L);
                        AppManager.getInstance().getState().getStore().setPollTrackLastUpdate(nextUpdateMessage);
                        finishUpdate();
                    } else if (tripTypesResponse.isTripsStatus()) {
                        // Parsing and saving run off the main thread. The task schedules the next
                        // update and releases the lock when done.
                        new UpdateTask().execute(tripTypesResponse.getTrips());
                    }
                    break;
            }
        }
    }


    /**
     * Runs on the AsyncTask worker thread. Text of 5 characters or fewer is logged as a failure,
     * and nothing is saved.
     */
    private void parseTripTypes(String trips) {
        if (!TextUtils.isEmpty(trips) && trips.length() > 5) {
            try {
                JSONArray array = new JSONArray(trips);
                int count = array.length();
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "trip types: updating " + count + "  trips");
                // An empty array saves nothing, so this method leaves existing reminders
                // unchanged.
                if (count > 0) {
                    ArrayList<TripDataHandler.Reminder> reminders = new ArrayList<>(count);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        long startTimeTS = object.getLong("startTimeTS");
                        int tripType = object.getInt("tripType");
                        // A missing or null reason is stored as an empty string.
                        String reason = "";
                        if (!object.isNull("reason")) {
                            reason = object.getString("reason");
                        }
                        TripDataHandler.Reminder reminder = new TripDataHandler.Reminder(startTimeTS, tripType, reason);
                        reminders.add(reminder);
                    }
                    AppManager.getInstance().getState().getSession().saveReminders(reminders, getApplicationContext());

                }
            } catch (JSONException e) {
                // A parse error drops the whole batch. Reminders built so far are not saved.
                e.printStackTrace();
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "trip types:parsing failed error: " + e.getMessage() + " str:" + trips);

            }
        } else {
            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "trip types: failed error: trips- " + trips);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks isHeld before releasing, since every exit path ends here.
     */
    private void finishUpdate() {
        running.set(false);
        PowerManager.WakeLock wl = acquireWakeLock(getApplicationContext());
        if (wl.isHeld()) {
            wl.release();
        }
        stopSelf();
    }

    /**
     * triggerTime is an absolute wall-clock time in milliseconds. It shares the request code and intent
     * of cancelAlarm, so a new alarm replaces the pending one.
     */
    public void scheduleAlarm(long triggerTime) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), PubTransUpdateService.class), 0));
    }

    private void cancelAlarm() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(PendingIntent.getService(this, 0, new Intent(this, PubTransUpdateService.class), 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class UpdateTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            if (params != null && params.length > 0) {
                parseTripTypes(params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onUpdateDone(result);
        }

        /**
         * Runs on the main thread after parsing, whether or not it succeeded, so a failed parse
         * still waits 24 hours.
         */
        protected void onUpdateDone(Void nothing) {
            long nextUpdate = System.currentTimeMillis();
            scheduleAlarm(nextUpdate + 24 * 60 * 60 * 1000L);
            AppManager.getInstance().getState().getStore().setPollTrackLastUpdate(nextUpdate);
            finishUpdate();
        }
    }
}
