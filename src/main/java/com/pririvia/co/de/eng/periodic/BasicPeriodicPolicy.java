/*
 * Base class for periodic policies that polls for one location with a timeout and provides helpers
 * for forwarding locations, syncing, and scheduling or cancelling alarms. startPolling creates a
 * LocationPoller and posts a three-minute timeout; onLocationResult cancels it and passes a
 * location to the subclass's onLocationReceived, or falls back to requestNetworkLocation, which
 * listens on the network provider under a fresh three-minute timeout. onLocationChanged takes the
 * first network fix and unregisters. If the timeout runs first it stops the poller and listener,
 * logs polling_fetch_err and calls onPollingTimeout. Subclasses implement those two callbacks and
 * combine the protected helpers into their cycle.
 */
package com.pririvia.co.de.eng.periodic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.SystemClock;

import com.pririvia.app.AppManager;
import com.pririvia.app.AppUpdateManager;
import com.pririvia.app.CalendarManager;
import com.pririvia.app.DeviceInfo;
import com.pririvia.coord.PermissionManager;
import com.pririvia.coord.SystemUtils;
import com.pririvia.co.common.remote.EndpointManager;
import com.pririvia.co.common.remote.GCMManagerService;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.co.de.eng.GManipulator;
import com.pririvia.co.de.eng.LocationPoller;
import com.pririvia.co.de.eng.TripUpdsService;
import com.pririvia.sdk.SdkConfig;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public abstract class BasicPeriodicPolicy implements LocationListener,
        LocationPoller.PollerListener, PeriodicOperationsPolicy {
    /**
     * Set only by requestNetworkLocation while a network listener is registered, and reset to null
     * when that provider is disabled.
     */
    private LocationManager locationManager = null;
    public static final String CLASS_NAME = BasicPeriodicPolicy.class.getCanonicalName();
    private LocationPoller poller;
    /**
     * Supplied through setService; stopService does nothing while it is null.
     */
    private Service service;
    private Handler handler;
    /**
     * The same Runnable object is posted and later passed to removeCallbacks, which is what lets a
     * delivered location cancel the pending timeout.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (poller != null) {
                poller.stop();
            }
            if (locationManager != null && PermissionManager.hasLocationPermission(getContext())) {
                locationManager.removeUpdates(BasicPeriodicPolicy.this);
            }

            EventLogger.getInstance().reportEvent(EventLogger.EventType.polling_fetch_err);
            onPollingTimeout();
        }
    };

    protected abstract void onLocationReceived(Location location);

    protected abstract void onPollingTimeout();

    /**
     * Uses the application-wide context from AppManager, not the service, so helpers work before
     * setService is called.
     */
    protected Context getContext() {
        return AppManager.getInstance().getContext();
    }

    protected void startTripUpdates() {
        TripUpdsService.requestUpdate(getContext(), false);
    }

    protected void checkAppUpdate() {
        if (!SdkConfig.getInstance().isSdkMode()) {
            AppUpdateManager.start(getContext());
        }
    }

    protected void runDataSync() {
        AppManager.getInstance().getState().getSession().sync(getContext());
    }

    protected void updateBatteryState() {
        SystemUtils.updateBatteryState(getContext());
    }

    protected void onCycleBegin() {
    }

    protected void flushSession() {
        AppManager.getInstance().getState().getSession().flush(getContext());
    }

    /**
     * The after-upgrade flag is checked first; when both flags are set only that update is sent,
     * and when neither is set nothing happens.
     */
    protected void sendLocationUpdate(LatLng latLng) {
        if (AppManager.getInstance().getState().getStore().needsFirstLocationUpdateAfterUpgrade()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.pririvia.core.dt.GM.EXTRA_LO_KEY", latLng);
            GManipulator.start("com.pririvia.core.dt.GM.UP_F_LO_UP", bundle,
                    getContext());
        } else if (AppManager.getInstance().getState().getStore().needsFirstLocationUpdateAfterBoot()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.pririvia.core.dt.GM.EXTRA_LO_KEY", latLng);
            GManipulator.start("com.pririvia.core.dt.GM.UP_F_LO_AF_BO", bundle,
                    getContext());

        }
    }

    /**
     * A null location still sends the calendar event, just with no "cal_bu_loc" entry in the
     * bundle.
     */
    protected void sendCalendarLocation(Location loc) {
        Bundle bundle = new Bundle();
        if (loc != null) {
            bundle.putParcelable("cal_bu_loc", new LatLng(loc
                    .getLatitude(), loc.getLongitude()));
        }
        CalendarManager.sendEvent(
                "com.pririvia.app.Ca.UP_LO", bundle,
                getContext());
    }

    /**
     * new Handler() binds to the looper of the calling thread, so the first caller decides where
     * timeouts run; onLocationResult, onLocationChanged and requestNetworkLocation use the field
     * directly and expect startPolling to have created it.
     */
    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    protected void startPolling() {
        if (PermissionManager.hasLocationPermission(getContext())) {
            poller = new LocationPoller(getContext(), BasicPeriodicPolicy.this);
            // The timeout is posted before the poller starts, so a poller that never answers still
            // ends the cycle after 180,000 ms.
            getHandler().postDelayed(timeoutRunnable, 3 * 60 * 1000);
            poller.start();
        } else {
            // Without location permission the cycle ends at once as a failed fetch.
            EventLogger.getInstance().reportEvent(EventLogger.EventType.polling_fetch_err);
            onPollingTimeout();
        }
    }

    @Override
    public void onLocationResult(Location result) {

        if (poller != null) {
            poller.stop();
        }

        // Cancels the poller's timeout; the network fallback below posts its own.
        handler.removeCallbacks(timeoutRunnable);
        if (result != null) {
            onLocationReceived(result);
        } else {
            // the poller gave no location, fall back to the network provider
            requestNetworkLocation();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removing updates after the first fix means each request delivers one location to
        // onLocationReceived.
        handler.removeCallbacks(timeoutRunnable);
        locationManager.removeUpdates(this);
        onLocationReceived(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Zero minimum time and distance ask for the first available fix. Without location permission
     * it returns without posting a timeout or calling either subclass callback.
     */
    private void requestNetworkLocation() {
        if (PermissionManager.hasLocationPermission(getContext())) {
            locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                handler.postDelayed(timeoutRunnable, 3 * 60 * 1000);
            } else {
                locationManager = null;
                onPollingTimeout();
            }
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public void setService(Service service) {
        this.service = service;
    }

    protected void sendLocationByType(int locationType,
                                      LatLng latLng) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.pririvia.core.dt.GM.EXTRA_LO_KEY", latLng);
        bundle.putInt("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", locationType);
        GManipulator.start("com.pririvia.core.dt.GM.UP_BY_T", bundle,
                getContext());
    }

    protected void startExecutorService() {
        Intent intent = new Intent(getContext(), PolicyExecutorService.class);
        intent.putExtra("policy_extra", this);
        PolicyExecutorService.enqueue(getContext(), intent);
    }

    protected void stopService() {
        if (service != null) {
            service.stopSelf();
        }
    }

    /**
     * The delay is added to elapsedRealtime, so it counts time since boot including sleep. Request
     * code 0 and flags 0 mean a later call with the same action gets the matching existing
     * PendingIntent, since extras do not take part in that match.
     */
    public static void scheduleBroadcast(int alarmType, long delay, String action, Context context) {
        Intent intent = new Intent(action);
        intent.putExtra("ex_p_name", context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        SystemUtils.scheduleAlarm(alarmType, SystemClock.elapsedRealtime() + delay, pi, context);
    }

    protected void cancelAlarms() {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(
                Context.ALARM_SERVICE);
        cancelLaunchAlarm(alarmManager, getContext());
        cancelLaunchAlarm2(alarmManager, getContext());
    }

    public static void cancelLaunchAlarm(AlarmManager alarmManager, Context context) {
        cancelAlarm(alarmManager, context, "com.pririvia.dt.LaunchService");
    }

    public static void cancelLaunchAlarm2(AlarmManager alarmManager, Context context) {
        cancelAlarm(alarmManager, context, "com.pririvia.dt.LaunchService2");
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling never
     * creates one. The Intent matches the one from scheduleBroadcast by action and request code 0;
     * cancelling the PendingIntent too makes later lookups return null.
     */
    private static void cancelAlarm(AlarmManager alarmManager, Context context, String action) {
        Intent intent = new Intent(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    protected void startGcmService() {
        // Registration starts only for a logged-in user whose registration is still needed.
        if (DeviceInfo.isLoggedIn() && GCMManagerService.needsRegistration()) {
            GCMManagerService.startRegistration(getContext());
        }
    }

    protected void refreshEndpoint() {
        EndpointManager.requestEndpoint(getContext(), false);
    }

    /**
     * Cancels both launch alarms, zeroes the poll and poll-alert times, sets the active trip id to
     * -1 and empties the pending-trip list.
     */
    @Override
    public void resetState() {
        cancelAlarms();
        AppManager.getInstance().getState().getStore().setPollTime(0);
        AppManager.getInstance().getState().getStore().setPollAlertTime(0);
        AppManager.getInstance().getState().getStore().setActiveTripId(-1L);
        AppManager.getInstance().getState().getStore().setPendingTrips(new ArrayList());
    }
}
