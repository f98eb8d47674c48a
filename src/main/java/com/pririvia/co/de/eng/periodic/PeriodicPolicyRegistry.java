package com.pririvia.co.de.eng.periodic;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppManager;
import com.pririvia.sensor.TripRecorderService;
import com.google.android.gms.maps.model.LatLng;

/**
 * Holds the app's periodic policy and starts its cycles: event 2 (re)starts periodic operations
 * from a clean state, event 1 is the alarm of the next cycle.
 */
public class PeriodicPolicyRegistry {
    static final String ACTION_CYCLE = "com.pririvia.dt.LaunchService";
    private static final DetectionPolicy policy = new DetectionPolicy();

    public static void dispatchEvent(int event) {
        if (event == 2) {
            policy.resetState();
        }
        policy.startExecutorService();
    }

    /**
     * Receives the alarm of the next cycle.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            dispatchEvent(1);
        }
    }

    /**
     * Between trips: fetches a location for the first geofences after an upgrade or boot, checks
     * the battery, sends queued trip-type changes and the other periodic requests, and sets the
     * alarm of the next cycle (the config's polling frequency, in minutes). While a trip records,
     * only the location is skipped.
     */
    static class DetectionPolicy extends BasicPeriodicPolicy {
        public static final Parcelable.Creator<DetectionPolicy> CREATOR = new Parcelable.Creator<DetectionPolicy>() {
            @Override
            public DetectionPolicy createFromParcel(Parcel source) {
                return policy;
            }

            @Override
            public DetectionPolicy[] newArray(int size) {
                return new DetectionPolicy[size];
            }
        };

        @Override
        public void runCycle() {
            onCycleBegin();
            if (TripRecorderService.getPendingTrip() == null) {
                startPolling();
            } else {
                endCycle();
            }
        }

        @Override
        protected void onLocationReceived(Location location) {
            sendLocationUpdate(new LatLng(location.getLatitude(), location.getLongitude()));
            sendCalendarLocation(location);
            endCycle();
        }

        @Override
        protected void onPollingTimeout() {
            endCycle();
        }

        private void endCycle() {
            updateBatteryState();
            startTripUpdates();
            runDataSync();
            flushSession();
            checkAppUpdate();
            refreshEndpoint();
            startGcmService();
            scheduleBroadcast(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    AppManager.getInstance().getState().getSettings().getPollingFrequency() * 60_000L, ACTION_CYCLE, getContext());
            stopService();
        }
    }
}
