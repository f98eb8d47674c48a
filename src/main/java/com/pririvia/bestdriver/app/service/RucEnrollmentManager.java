/*
 * Runs one background request for the driver's enrollment data and stores the reply, keeping the
 * device awake through the shared wake lock of WakeLockService until the service stops. start()
 * and scheduleRetry() both lead to onStartCommand, which sends the request, and the response
 * callback hands a 702 response to handleEnrollmentResponse. Before the enrollment is saved, it is
 * compared with the vehicles already stored, and only VINs that are not yet known trigger snapshot
 * notifications. A result code of 2 sets an alarm that runs the service again ten minutes later,
 * and every response path ends with stopSelf, which releases the wake lock.
 */
package com.pririvia.bestdriver.app.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.pririvia.app.DeviceInfo;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.app.data.EnrollmentData;
import com.pririvia.bestdriver.app.data.VehicleStore;
import com.pririvia.bestdriver.app.receiver.SnapshotNotificationHandler;
import com.pririvia.bestdriver.io.RucRequests;
import com.pririvia.bestdriver.io.light.RucEnrollmentResponse;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.io.network.light.LightRequest;
import com.pririvia.io.network.light.request.BaseResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.LinkedList;
import java.util.List;

public class RucEnrollmentManager extends WakeLockService{

    public static final String className= RucEnrollmentManager.class.getCanonicalName();

    /**
     * Does nothing when no user is logged in. startWakeService acquires the shared wake lock
     * before starting the service, so the device stays awake until onStartCommand runs.
     */
    public static void start(Context context){
        if (DeviceInfo.isLoggedIn()){
            startWakeService(context, RucEnrollmentManager.class, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no request, so the service stops at once without taking the wake
        // lock.
        if (intent != null){
            // Starts from the retry alarm in scheduleRetry skip startWakeService, so the lock is
            // taken here as well. If it is already held, it is not acquired again.
            holdWakeLock();
            requestEnrollment();
        }else{
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void requestEnrollment(){
        RucRequests.sendEnrollment(this, new LightRequest.ResponseCallback() {
            @Override
            public void onResponse(BaseResponse response) {
                // 702: enrollment response
                if (response != null && response.getRequestType() == 702){
                    handleEnrollmentResponse((RucEnrollmentResponse) response);
                    stopSelf();
                }else{
                    stopSelf();
                }
            }
        });
    }

    private void handleEnrollmentResponse(RucEnrollmentResponse response) {
        if (response.getResultCode() == 1) {
            EnrollmentData enrollment = null;
            try {
                enrollment = new Gson().fromJson(response.getEnrollmentData(), EnrollmentData.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (enrollment != null){
                // Collects the enrolled VINs that have no stored vehicle. Example: stored ["ABC"]
                // and enrolled ["abc", "XYZ"] give ["XYZ"], because the match ignores case.
                List<String> vinsToSnapshot = new LinkedList<>();
                if (enrollment.vehicles != null && !enrollment.vehicles.isEmpty()){
                    final List<VehicleStore.VehicleRecord> vehicles = VehicleStore.loadVehicles();
                    for (EnrollmentData.EnrollmentVehicle enrolled : enrollment.vehicles){
                        // When no vehicles are stored, every enrolled VIN counts as new.
                        if (vehicles == null){
                            vinsToSnapshot.add(enrolled.vin);
                            continue;
                        }
                        boolean exists = false;

                        for (VehicleStore.VehicleRecord record : vehicles){
                            // The loop does not break on a match. It scans every stored record,
                            // and exists stays true once any record matches.
                            exists = record.vin.equalsIgnoreCase(enrolled.vin) ? true : exists;
                        }
                        if (!exists){
                            vinsToSnapshot.add(enrolled.vin);
                        }

                    }
                }

                // The enrollment is stored before notifications go out, so the handler already
                // sees the new data.
                AppHolder.getDriverStore().setEnrollmentData(enrollment);

                //send snapshot notifications.
                if(!vinsToSnapshot.isEmpty()) {
                    SnapshotNotificationHandler.notifyForVins(vinsToSnapshot, RucEnrollmentManager.this);
                }
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,"enroll update ok, new :" +vinsToSnapshot.size());
            }else{
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,"enroll update failed");
            }
        }else if (response.getResultCode() == 2){
            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,"enroll update failed sending");
            // 10*60*1000 = 600000 ms, which is ten minutes.
            scheduleRetry(10*60*1000, this);
        }else{
            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,"enroll update failed st:" +response.getResultCode() + " mess:" +response.getMessage());
        }
    }

    /**
     * Uses elapsed-realtime time, so changes to the wall clock do not shift the retry. On KitKat
     * and later, setExact keeps the alarm from being batched. The PendingIntent always uses
     * request code 0 and the same component, so a new call replaces any earlier pending retry.
     */
    public static void scheduleRetry(long millis, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The intent has no extras but is non-null, so onStartCommand sends the request again when
        // the alarm fires.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, RucEnrollmentManager.class), PendingIntent.FLAG_UPDATE_CURRENT);
        long triggerAt = SystemClock.elapsedRealtime() + millis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
