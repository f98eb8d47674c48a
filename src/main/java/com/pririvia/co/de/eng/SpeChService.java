/*
 * Runs a bounded GPS check, started by a geofence-exit or Bluetooth trigger, that decides whether
 * the device has begun moving at driving speed. The static start() takes a shared partial wake
 * lock and starts the service. The first onStartCommand builds TripStats, pauses DrivingState and
 * runs checkAndStart, whose validations either stop the service or request GPS fixes and post
 * handler timeouts. Each fix feeds SpeedHistory and speedTracker: enough fast fixes broadcast a
 * trip start, and a speed run far from the anchor can prolong the check. timeoutTask stops the
 * check or extends it, and extensions stop at five minutes after the start. Exit broadcasts and
 * manual stops end the check early, and onDestroy undoes the setup and finishes the stats.
 */
package com.pririvia.co.de.eng;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.pririvia.app.AppManager;
import com.pririvia.app.DrivingState;
import com.pririvia.coord.PermissionManager;
import com.pririvia.coord.SystemUtils;
import com.pririvia.core.act.FalseAlarmDetector;
import com.pririvia.co.common.rese.drvpass.proc.PDService;
import com.pririvia.co.common.rese.drvpass.proc.ProcessMonitor;
import com.pririvia.sensor.SpeedTracker;
import com.pririvia.sensor.TripRecorderService;
import com.pririvia.sdk.SdkConfig;
import com.pririvia.v3.model.DrvLocation;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class SpeChService extends Service implements GpsStatus.Listener, LocationListener {

    public static final String className = SpeChService.class.getCanonicalName();
    /**
     * Created once per process by getWakeLock and shared by start(), onStartCommand and onDestroy;
     * since it is not reference-counted, one release undoes any number of acquires.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private Handler handler;
    private boolean running;
    private long startTimeMillis;
    /**
     * Current deadline of the check in wall-clock ms; timeoutTask and the prolong test in
     * onLocationChanged compare it with now and with tripStartTime, and every extension rewrites
     * it.
     */
    private long timeoutAt;
    /**
     * Start of the check; extendTimeout caps every deadline at this value plus 300 000 ms.
     */
    private long tripStartTime;
    private BroadcastReceiver triggerReceiver;
    BroadcastReceiver gpsStateReceiver = null;
    /**
     * Replaced on each startSensing call; stays null if the start action matched neither trigger.
     */
    private SpeedHistory speedHistory;
    boolean detecting = false;
    private int startSpeedKmh;
    boolean speedDetected = false;
    /**
     * Ids from the colon-separated extra of every start intent, deduplicated and sorted; the
     * service stops once exit broadcasts have removed them all.
     */
    private SortedSet<String> triggeredIds;
    private long lastCheckTime = 0l;
    SpeedTracker speedTracker = new SpeedTracker();
    public LocationManager locationManager = null;
    private boolean manualStart;
    /**
     * Most recent fix, reported and forwarded when the timeout ends the check.
     */
    private Location lastLocation;
    int locationUpdateCount = 0;
    /**
     * Null until the first non-null fix, so it also marks whether first-fix handling has run.
     */
    private LatLng firstFixPoint;
    /**
     * Last stored trip location, set in checkAndStart; while it is null the start distance is
     * reported as 0 and prolonging is skipped.
     */
    private LatLng anchorPoint;
    private long firstFixTime;
    /**
     * Fixes that carried a speed; copied into the stats on every fix.
     */
    int speedFixCount;
    /**
     * Fixes whose speed was strictly above 20 km/h.
     */
    int fastFixCount;
    private TripStats stats;
    int satellitesInView = 0;
    int satellitesInFix = 0;

    /**
     * Serialises onStartCommand, onDestroy and the exit-broadcast handling in triggerReceiver.
     */
    private final Object lock = new Object();

    /**
     * triggerType 1 keeps 120 samples; any other value keeps 240. Updates are removed before being
     * requested, and callbacks cancelled before being posted, so a second call never leaves two
     * registrations or two pending timeouts.
     */
    private void startSensing(int triggerType) {
        if (triggerType == 1) {
            speedHistory = new SpeedHistory(DetectionMode.GEOFENCE);
        } else {
            speedHistory = new SpeedHistory(DetectionMode.BLUETOOTH);
        }

        stopLocationUpdates();
        startLocationUpdates();
        cancelTimeouts();
        scheduleTimeouts(triggerType);

    }

    /**
     * Walks every slot up to the capacity and prints each as speed(accuracy) followed by a comma,
     * e.g. "[3(12),0(0),...,]"; slots never filled print as 0(0).
     */
    private String describeSamples() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < speedHistory.size(); i++) {
            sb.append(speedHistory.getSpeedAt(i)).append("(").append(speedHistory.getAccuracyAt(i)).append(")").append(",");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Starts PDService with action "mdds", an int extra of 3 and the package list from
     * ProcessMonitor; checkAndStart calls it whichever action arrived.
     */
    private void startDataService() {
        Intent i = new Intent(this, PDService.class);
        i.setAction("mdds");
        i.putExtra("res", 3);
        i.putExtra("fil", ProcessMonitor.getWatchedPackages());
        startService(i);
    }

    /**
     * Chooses the SpeedHistory capacity.
     */
    private enum DetectionMode {
        GEOFENCE, BLUETOOTH
    }

    /**
     * Fixed-size record of rounded speed and accuracy per fix, read only to build the timeout log
     * message.
     */
    class SpeedHistory {
        int[] speeds;
        int[] accuracies;
        private int sampleCount = 0;
        private int capacity = 120;

        public SpeedHistory(DetectionMode mode) {
            switch (mode) {
                case GEOFENCE:
                    capacity = 120;
                    break;
                case BLUETOOTH:
                    capacity = 240;
                    break;
            }
            speeds = new int[capacity];
            accuracies = new int[capacity];
        }

        /**
         * Writes into the next free slot while any remain; after that samples are dropped but
         * sampleCount still grows, so it counts every call.
         */
        public void addSample(int speedKm, int accuracy) {
            if (sampleCount < speeds.length) {
                accuracies[sampleCount] = accuracy;
                speeds[sampleCount] = speedKm;
            }
            sampleCount++;
        }

        public int getSpeedAt(int i) {
            return speeds[i];
        }

        public int getAccuracyAt(int i) {
            return accuracies[i];
        }

        /**
         * Returns the capacity rather than sampleCount, so callers always see 120 or 240.
         */
        public int size() {
            return capacity;
        }
    }

    /**
     * Hands the fix's coordinates with type 2 to GManipulator under the UP_BY_T action; a null
     * location sends nothing, which covers the timeout case where no fix ever arrived.
     */
    private void sendLocationUpdate(Location curLoc) {
        if (curLoc != null) {
            Bundle extras = new Bundle();
            extras.putParcelable("com.pririvia.core.dt.GM.EXTRA_LO_KEY", new LatLng(curLoc.getLatitude(), curLoc.getLongitude()));
            extras.putInt("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", 2);
            GManipulator.start("com.pririvia.core.dt.GM.UP_BY_T", extras, getApplicationContext());
        }
    }



    /**
     * Called before each new GPS registration so counts from an earlier session do not linger;
     * statusLock guards all three writers.
     */
    void resetSatelliteCounts() {
        synchronized (statusLock) {
            satellitesInView = 0;
            satellitesInFix = 0;
        }
    }

    void setSatellitesInView(int satellitesInView) {
        synchronized (statusLock) {
            this.satellitesInView = satellitesInView;
        }
    }

    void setSatellitesInFix(int satellitesInFix) {
        synchronized (statusLock) {
            this.satellitesInFix = satellitesInFix;
        }
    }

    /**
     * Only on the false-to-true edge is the timeout re-posted through extendTimeout and the
     * deadline moved, and the event is recorded only when more than 30 s were granted. E.g. 60 s
     * into the check the delay is 120 s, so the event is added; at 285 s it is 15 s, so it is not.
     * Repeated true calls do not extend again.
     */
    public void setSpeedDetected(boolean speedDetected) {
        if (speedDetected && !this.speedDetected) {
            long timeoutDelay = extendTimeout();
            timeoutAt = System.currentTimeMillis() + timeoutDelay;
            long timeoutSec = timeoutDelay / 1000;
            if (timeoutSec > 30) {
                stats.addEvent("become_not_fixed");
            }
        }
        // A true value also forces detecting on.
        this.speedDetected = speedDetected;
        if (this.speedDetected) {
            detecting = true;
        }
    }

    /**
     * Clearing detecting also clears speedDetected, so a later setSpeedDetected(true) counts as a
     * new edge and extends the timeout again.
     */
    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
        if (!this.detecting) {
            this.speedDetected = false;
        }
    }

    /**
     * Does nothing unless SdkConfig enables speed detection; extras are copied onto the intent
     * only when present.
     */
    public static void start(String action, Bundle extras, Context context) {
        if (SdkConfig.getInstance().isDetectSpeed()) {
            Intent i = new Intent(context, SpeChService.class);
            i.setAction(action);
            if (extras != null) {
                i.putExtras(extras);
            }
            startHeld(context, i);
        }
    }

    /**
     * The wake lock is taken before startService so the device stays awake until onStartCommand
     * runs; onDestroy releases it.
     */
    private static void startHeld(Context context, Intent i) {
        PowerManager.WakeLock wakeLock = getWakeLock(context.getApplicationContext());
        wakeLock.acquire();
        context.startService(i);
    }

    /**
     * Synchronized so two first callers cannot each create a lock.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SpeChService.class.getCanonicalName());
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    /**
     * Only the first start after creation (running false) sets up stats, pauses DrivingState,
     * takes the wake lock and runs checkAndStart; later starts only add their trigger ids.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lock) {
            String colonSeparatedIds = intent.getStringExtra("com.pririvia.dt.TDGTrTriggeredIds");

            boolean firstCall = !this.running;
            if (firstCall) {

                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_start, "");

                running = true;
                stats = new TripStats();
                // The start reason is chosen by whether the triggered-ids extra was present.
                if (colonSeparatedIds != null) {
                    stats.startReason = "transition_exit";
                } else {
                    stats.startReason = "ui_or_post_trip";
                }

                addTriggeredIds(colonSeparatedIds);
                // Paired with resume() in onDestroy.
                DrivingState.getInstance().pause();
                startTimeMillis = System.currentTimeMillis();
                tripStartTime = System.currentTimeMillis();

                // Acquired when not held or when the intent is a redelivery; because the lock is
                // not reference-counted, extra acquires need no extra releases.
                PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
                boolean redelivered = (flags & START_FLAG_REDELIVERY) != 0;
                if (!wakeLock.isHeld() || redelivered) {
                    wakeLock.acquire();
                }

                checkAndStart(intent);

            } else {
                addTriggeredIds(colonSeparatedIds);
            }

            // The system does not recreate the service after it is killed unless intents are still
            // pending.
            return START_NOT_STICKY;
        }
    }

    /**
     * Splits on ':' and adds each part, e.g. "12:34" adds "12" and "34"; duplicates collapse in
     * the set, and a null string adds nothing.
     */
    private void addTriggeredIds(String colonSeparatedIds) {
        if (colonSeparatedIds != null) {
            String[] ids = colonSeparatedIds.split(":");
            triggeredIds.addAll(Arrays.asList(ids));
        }
    }

    private void onStartChecks() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs the checks in a fixed order: permission, session readiness, an ongoing trip, battery,
     * then the intent action. The first failure logs a short tag, records a stop reason and calls
     * stopSelf. The permission failure sets no reason, so the stats line shows null. Exceptions
     * are printed and swallowed.
     */
    void checkAndStart(Intent intent) {
        // Validations:
        try {
            if (!PermissionManager.hasLocationPermission(this)) {
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_stop_checking, "perm");
                stopSelf(); return;
            }

            if (!AppManager.getInstance().getState().getSession().isReady(getApplicationContext())) {
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_stop_checking, "susp");
                // stats is set here because onStartCommand creates it before calling this method.
                stats.stopReason = "detection_off";
                stopSelf(); return;
            }

            if (DrivingState.getInstance().isActive()) {
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_stop_checking, "intr");
                stats.stopReason = "in_trip";
                stopSelf(); return;
            }

            if (!SystemUtils.isBatteryOk(getApplicationContext())) {
                // The low battery flag is written to the store before stopping.
                AppManager.getInstance().getState().getStore().setBatteryOk(false);
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_stop_checking, "start,low bat");
                stats.stopReason = "low_battery";
                stopSelf(); return;
            }
            if (intent == null || intent.getAction() == null) {
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_stop_checking, "int null");
                stats.stopReason = "null_intent";
                stopSelf(); return;
            }

            // Only an action containing "startgps" or equal to "st_by_bt" starts sensing; any
            // other action still starts the false-alarm detector and the data service but requests
            // no fixes and posts no timeout.
            String act = intent.getAction();
            if (act != null) {
                FalseAlarmDetector.start(this);

                if (act.contains("startgps")) {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_start, "reason:loc");
                    startSensing(1);
                } else if (act.equals("st_by_bt")) {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_start, "reason:BT connected");
                    startSensing(2);
                }

                startDataService();

                // Copied into the trip start broadcast in onLocationChanged.
                this.manualStart = intent.getBooleanExtra("u_m_std", false);

                DrvLocation loc = AppManager.getInstance().getState().getStore().getLastTripLocation();
                if (loc != null) {
                    anchorPoint = loc.toLatLng();
                }

                onStartChecks();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the thread running onCreate, so timeoutTask and gpsWarmupTask run on that
        // thread.
        handler = new Handler();

        locationUpdateCount = 0;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Synchronized because the receiver and the location callbacks touch it outside the start
        // path.
        triggeredIds = Collections.synchronizedSortedSet(new TreeSet<String>());

        triggerReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // An exit broadcast removes its ids under lock; ids not in the set are ignored.
                // When none remain, the check ends as a false alarm with reason transition_in.
                if (intent.getAction().equals("ge_en_tr")) {
                    synchronized (lock) {
                        String ids = TextUtils.join(":", triggeredIds);

                        String colonSeparatedIds = intent.getStringExtra("com.pririvia.dt.TDGTrTriggeredIds");
                        if (colonSeparatedIds != null) {
                            for (String exitId : colonSeparatedIds.split(":")) {
                                triggeredIds.remove(exitId);
                            }

                            ids = TextUtils.join(":", triggeredIds);

                            if (triggeredIds.isEmpty()) {
                                EventLogger.getInstance().reportEvent(EventLogger.EventType.speed_stop_false_alarm);

                                stopLocationUpdates();
                                cancelTimeouts();
                                stats.stopReason = "transition_in";
                                stopSelf();
                            }
                        }
                    }
                } else if (intent.getAction().equals("u_m_s_s_d")) {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_stop_checking, "man");
                    stopLocationUpdates();
                    cancelTimeouts();
                    stats.stopReason = "manual";
                    stopSelf();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("ge_en_tr");
        intentFilter.addAction("u_m_s_s_d");
        LocalBroadcastManager.getInstance(this).registerReceiver(triggerReceiver, intentFilter);

        // System GPS enabled and fix-change broadcasts go to GpsStateReceiver, which is created
        // with this service.
        if (gpsStateReceiver == null) gpsStateReceiver = new GpsStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.location.GPS_ENABLED_CHANGE");
        filter.addAction("android.location.GPS_FIX_CHANGE");
        registerReceiver(gpsStateReceiver, filter);
    }

    /**
     * Every stopSelf path ends here. It removes both tasks, unregisters and nulls both receivers,
     * resumes DrivingState and clears running so the next start is a first call. It stamps endTime
     * before finish() because finish derives the duration from it.
     */
    @Override
    public void onDestroy() {
        synchronized (lock) {

            FalseAlarmDetector.stop(getApplicationContext());

            handler.removeCallbacks(gpsWarmupTask);
            handler.removeCallbacks(timeoutTask);

            if (triggerReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(triggerReceiver);
                triggerReceiver = null;
            }

            if (gpsStateReceiver != null) {
                unregisterReceiver(gpsStateReceiver);
                gpsStateReceiver = null;
            }

            DrivingState.getInstance().resume();
            running = false;

            stats.endTime = System.currentTimeMillis();
            PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            stats.finish();

            super.onDestroy();
        }
    }

    private void scheduleTimeouts(int triggerType) {
        // The deadline is always set 120 s ahead, while the task fires after 120 000 * triggerType ms:
        // 120 s for type 1 and 240 s for type 2.
        timeoutAt = System.currentTimeMillis() + 120_000;
        handler.postDelayed(timeoutTask, 120_000 * triggerType);
        handler.postDelayed(gpsWarmupTask, 60_000);
    }

    /**
     * Used before re-posting and on stop paths so that a pending timeoutTask cannot run again
     * afterwards.
     */
    private void cancelTimeouts() {
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(gpsWarmupTask);
    }

    /**
     * Guards the satellite counts written from the GPS status callback.
     */
    private final Object statusLock = new Object();

    private Runnable gpsWarmupTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * For a geofence start it first fires at 120 s, when the deadline is about 120 s after the
     * start and about 0 s from now, so it extends to 240 s. At 240 s extendTimeout grants only 60
     * s, and at 300 s the deadline minus the start reaches 300 000 ms, so the check stops.
     */
    private Runnable timeoutTask = new Runnable() {
        public void run() {
            // Give up unless the speed is still unfixed and the timeout may still be extended
            if (speedDetected || timeoutAt - tripStartTime >= 300_000 ||
                    timeoutAt - System.currentTimeMillis() >= 90_000) {
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");

                stopLocationUpdates();

                StringBuilder sb = new StringBuilder();
                // size() is the capacity, so the text says 120 or 240 seconds whatever time has
                // passed.
                sb.append("No speed detected after ").append(speedHistory.size())
                        .append(" seconds turning gps off, locations: ").append(describeSamples());

                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_stop_false_alarm, sb.toString());

                if (lastLocation != null) {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_cur_geo_upd, lastLocation.getLatitude() + "," + lastLocation.getLongitude());
                    stats.stopReason = "timeout upd loc";
                } else {
                    EventLogger.getInstance().reportEvent(EventLogger.EventType.speed_stop_no_loc_fetch);
                    stats.stopReason = "timeout no loc";
                }
                // Sends nothing when no fix ever arrived.
                sendLocationUpdate(lastLocation);

                // Broadcast locally after every timeout stop, with no extras.
                Intent geofenceIntent = new Intent("com.pririvia.dt.StSpCh");
                LocalBroadcastManager.getInstance(SpeChService.this).sendBroadcast(geofenceIntent);
                stopSelf();
            } else {

                // Low battery ends the check instead of extending it, and the task is not
                // re-posted.
                if (!SystemUtils.isBatteryOk(getApplicationContext())) {
                    stopLocationUpdates();
                    AppManager.getInstance().getState().getStore().setBatteryOk(false);
                    stats.stopReason = "battery";
                    stopSelf();
                    return;
                }

                stats.addEvent("timeout_not_fixed");

                // extendTimeout has already re-posted the task; only the deadline needs updating
                // here.
                long timeoutExt = extendTimeout();
                timeoutAt = System.currentTimeMillis() + timeoutExt;
            }
        }
    };

    // Reschedules the timeout, never beyond five minutes after the start
    private long extendTimeout() {
        // E.g. 200 s after the start, now plus 120 s lands at 320 s, past the 300 s cap, so the
        // delay shrinks to 100 s; at 100 s it stays 120 s. The pending task is removed first so
        // only one is ever queued.
        long timeoutDelay = 120_000;
        handler.removeCallbacks(timeoutTask);
        if (System.currentTimeMillis() + 120_000l - tripStartTime > 300_000) {
            timeoutDelay = (tripStartTime + 300_000) - System.currentTimeMillis();
        }
        handler.postDelayed(timeoutTask, timeoutDelay);
        return timeoutDelay;
    }

    /**
     * Each fix stores a rounded sample, handles the first fix once, then counts speed fixes.
     * speedTracker.countAbove(30, 20) reaching 10 ends the check as a trip start; otherwise a
     * speed run far from the anchor may prolong the deadline.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            locationUpdateCount++;
            boolean stopUpdates = false;
            if (location != null) {
                // Stores getSpeed and getAccuracy rounded, without converting units.
                speedHistory.addSample(Math.round(location.getSpeed()), Math.round(location.getAccuracy()));

                if (firstFixPoint == null) {
                    firstFixTime = System.currentTimeMillis();
                    firstFixPoint = new LatLng(location.getLatitude(), location.getLongitude());
                    if (location.hasSpeed()) {
                        // Android reports speed in m/s, so dividing by 1000 and multiplying by
                        // 3600 gives km/h, e.g. 20 m/s gives 72, with the cast dropping fractions;
                        // -1 marks a first fix without speed.
                        startSpeedKmh = (int) (location.getSpeed() / 1000 * 3600);
                    } else {
                        startSpeedKmh = -1;
                    }

                    double startDist = 0;
                    if (anchorPoint != null) {
                        // Distance from the last trip location in metres.
                        startDist = SystemUtils.distanceMeters(new LatLng(location.getLatitude(), location.getLongitude()), anchorPoint);
                    }
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_start_dist, "" + startDist);
                    stats.startDistance = (int) startDist;
                }

                lastLocation = location;
                long timeBetweenCheckSec = (long) ((System.currentTimeMillis() - lastCheckTime) / 1000f);

                if (location.hasSpeed()) {
                    speedFixCount++;
                    int speedKm = (int) (location.getSpeed() / 1000 * 3600);
                    speedTracker.addSpeed(speedKm);
                    // Strictly above 20 km/h; a speed of exactly 20 does not count.
                    if (speedKm > 20) {
                        fastFixCount++;
                    }
                }
                stats.speedFixTotal = speedFixCount;

                if (locationUpdateCount < 2) {
                }

                // Ten or more hits from the first count end the check.
                int above20kmh = speedTracker.countAbove(30, 20);
                int above15kmh = speedTracker.countAbove(300, 15);
                if (above20kmh >= 10) {
                    stopLocationUpdates();
                    stopUpdates = true;
                    // With low battery no trip start is broadcast and only the location is
                    // forwarded. Otherwise the trip recorder's wake lock is taken before the
                    // broadcast. The stop reason is trip in both cases.
                    if (!SystemUtils.isBatteryOk(getApplicationContext())) {
                        sendLocationUpdate(location);
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_stop_checking, "has sp,low bat");
                    } else {
                        Intent broadCastIntent = new Intent("com.pririvia.dt.TStD");
                        broadCastIntent.putExtra("u_m_std", manualStart);
                        TripRecorderService.getWakeLock(getApplicationContext()).acquire();
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastIntent);
                    }
                }


                // Without a stored anchor there is no distance to measure, so no prolonging.
                if (speedTracker.hasSequenceAbove(20) && anchorPoint != null) {

                    LatLng lastKnown = new LatLng(location.getLatitude(), location.getLongitude());
                    // E.g. 2 500 m from the anchor, with 60 s left and the deadline 240 s after
                    // the start, extendTimeout grants 120 s and moves the deadline to 300 s; with
                    // 100 s left nothing happens.
                    double dist = SystemUtils.distanceMeters(lastKnown, anchorPoint);

                    // Moving away from the anchor: keep checking a while longer
                    if (dist > 2000
                            && timeoutAt - System.currentTimeMillis() < 90_000 &&
                            timeoutAt - tripStartTime < 300_000) {
                        if (!SystemUtils.isBatteryOk(getApplicationContext())) {
                            stopLocationUpdates();
                            cancelTimeouts();
                            sendLocationUpdate(location);
                            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_stop_checking, "low bat");
                            stats.stopReason = "prolong_battery";
                            stopSelf();
                            return;
                        }
                        stats.addEvent("spd_sequence");

                        long timeoutDelay = extendTimeout();
                        timeoutAt = System.currentTimeMillis() + timeoutDelay;
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.speed_prolong_seq, "");
                    }


                }

            }

            // Checked after the prolong block, so any timeout that block just posted is cancelled
            // again before stopSelf.
            if (stopUpdates) {
                EventLogger.getInstance().reportEvent(EventLogger.EventType.speed_stop_trip_started);
                stopLocationUpdates();
                cancelTimeouts();
                stats.stopReason = "trip";
                stopSelf();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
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
     * Used before every new registration and on each stop path.
     */
    public void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
        }
    }

    /**
     * Resets lastCheckTime and speedTracker even when GPS is off. Updates and satellite listening
     * are requested only while the GPS provider is enabled, at 0 ms and 0 m so every fix arrives.
     * With GPS off, the posted timeouts still end the check.
     */
    public void startLocationUpdates() {
        lastCheckTime = System.currentTimeMillis();
        speedTracker.reset();
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            resetSatelliteCounts();

            locationManager.addGpsStatusListener(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                long millis = System.currentTimeMillis();
                String curDate = DateFormat.format("MM-dd-yyyy,kk:mm:ss", new Date(millis)).toString();
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                millis = System.currentTimeMillis();
                curDate = DateFormat.format("MM-dd-yyyy,kk:mm:ss", new Date(millis)).toString();
                break;

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                GpsStatus status = locationManager.getGpsStatus(null);
                if (status != null) {
                    long timeToFirstFix = status.getTimeToFirstFix() / 1000;
                }
                break;

            // Satellite status events refresh the counts.
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                refreshGpsCounts();
                break;

        }
    }

    /**
     * Counts every satellite reported and those used in the fix; a null entry counts as in view
     * but not used. Exceptions are printed and swallowed.
     */
    public void refreshGpsCounts() {
        try {
            if (locationManager != null) {
                GpsStatus status = locationManager.getGpsStatus(null);
                if (status != null) {
                    Iterable<GpsSatellite> satellites = status.getSatellites();
                    Iterator<GpsSatellite> satI = satellites.iterator();
                    int count = 0;
                    int countUsed = 0;
                    while (satI.hasNext()) {
                        count++;
                        GpsSatellite curSat = satI.next();
                        if (curSat != null) {
                            if (curSat.usedInFix()) {
                                countUsed++;
                            }
                        }
                    }

                    setSatellitesInView(count);
                    setSatellitesInFix(countUsed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * One row of statistics per check, created in the first onStartCommand and finished in
     * onDestroy.
     */
    private static class TripStats {
        private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss dd.MM");
        int configId;
        long startTime;
        String startTimeText;
        long endTime;
        String endTimeText;
        long durationSec;
        String startReason;
        String stopReason;
        int startDistance;
        int speedFixTotal;
        String lastEvent;
        String notes;

        public TripStats() {
            this.configId = AppManager.getInstance().getState().getStore().getCompanyId();
            this.startTime = System.currentTimeMillis();
            this.startTimeText = TIME_FORMAT.format(startTime);
        }

        /**
         * Keeps only the latest event, prefixed with its time.
         */
        void addEvent(String event) {
            this.lastEvent = TIME_FORMAT.format(System.currentTimeMillis()) + "-" + event;
        }

        /**
         * endTime must be set first: e.g. a start at 10:00:00 and an end at 10:01:35 give
         * durationSec 95.
         */
        void finish() {
            this.durationSec = (endTime - startTime) / 1000;
            this.endTimeText = TIME_FORMAT.format(endTime);
            saveRecord(toLogLine());
        }

        /**
         * Fields are joined by commas in a fixed order; null strings appear as "null".
         */
        private String toLogLine() {
            return configId + "," + startTime + "," + endTime + "," + startTimeText + "," + endTimeText + "," + durationSec + "," + startDistance + "," + speedFixTotal + "," + startReason + "," + stopReason + "," + lastEvent + "," + notes;
        }

        private synchronized void saveRecord(String logLine) {
        }
    }
}
