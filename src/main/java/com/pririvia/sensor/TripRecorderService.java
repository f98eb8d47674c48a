/*
 * A started service that, once begun, becomes the single recording and feeds each GPS fix,
 * accelerometer reading and screen or Bluetooth broadcast into analyzers, all timed in
 * milliseconds since startTime. A handler check every CHECK_MS compares the last fix and the last
 * driving-speed fix against the limits and calls finish, which onBatteryLow can also reach. finish
 * unregisters every source and trims the analyzers at the last movement. It then intersects the
 * phone-handling, screen-on and moving intervals, fills TripRecorderState and passes it to
 * TripReporter. Last, it clears the static recording so a new start can begin.
 */
package com.pririvia.sensor;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.pririvia.app.AppManager;
import com.pririvia.app.DrivingState;
import com.pririvia.app.config.AppConfig;
import com.pririvia.co.common.rese.distraction.DistractionManager;
import com.pririvia.co.common.rese.distraction.EventAnalyzer;
import com.pririvia.co.common.rese.distraction.PhoneCallEvent;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.co.de.eng.GManipulator;
import com.pririvia.co.re.accel.AccelProcessor;
import com.pririvia.co.re.accel.GpsTrackAnalyzer;
import com.pririvia.co.re.accel.IntervalIntersector;
import com.pririvia.co.re.accel.IntervalTracker;
import com.pririvia.co.re.hf.extra.ExtaHighSensorService;
import com.pririvia.coord.SystemUtils;
import com.pririvia.core.act.ActivityTracker;
import com.pririvia.core.act.WaDetector;
import com.pririvia.core.common.BatteryEventTracker;
import com.pririvia.sdk.SdkConfig;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * Records one trip, from the speed check's trip start to the trip's end: the GPS track and its
 * force and speed events, phone handling (accelerometer, screen) and calls, activity and
 * Bluetooth. The trip ends after STOP_MS without driving speed, NO_FIX_MS without a GPS fix, on
 * walking or on low battery; a trip that never reached driving speed is cancelled.
 */
public class TripRecorderService extends Service implements LocationListener, SensorEventListener {

    /**
     * End reasons, sent as the report's end_trip_reason.
     */
    static final int END_STOP = 1, END_NO_FIX = 2, END_BATTERY = 3, END_WALKING = 4;
    /**
     * Limits are only tested at each check, so a trip ends up to CHECK_MS late: a last fix at 10 s
     * passes NO_FIX_MS at 310 s, but the check at 330 s is the one that catches it.
     */
    private static final long CHECK_MS = 30_000, STOP_MS = 5 * 60_000, NO_FIX_MS = 5 * 60_000;
    /**
     * Driving speed, and the speed (mph) from which a turn counts as a sharp corner.
     */
    private static final float MOVING_MPH = 12.427f, CORNER_MPH = 30;

    /**
     * Shared by every instance, created once by getWakeLock and released at the end of finish.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * The instance now recording, set first in begin and cleared last in finish; onStartCommand
     * ignores new starts while it is set, and onBatteryLow ends it.
     */
    private static TripRecorderService recording;

    /**
     * One Bluetooth scan's result.
     */
    public static class BluetoothScanResult {
    }

    /**
     * A scan's record: the data sent in the report.
     */
    public static class ScanRecord extends BluetoothScanResult {
        private final String data;

        public ScanRecord(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }

    /**
     * Created with the service, so check runs on the thread that constructed it.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null only while recording; finish sets it to null, which makes check and any second
     * finish return at once.
     */
    private TripRecorderState state;
    private TripPoints points;
    private TripReporter reporter;
    private GpsTrackAnalyzer gps;
    private AccelProcessor accel;
    private IntervalTracker screen;
    private ActivityTracker activity;
    private DistractionManager distraction;
    private boolean manual;
    /**
     * Wall-clock milliseconds. startTime is the origin every relative time is measured from,
     * lastFixTime moves on every fix, and lastMoveTime moves only on fixes at MOVING_MPH or
     * faster.
     */
    private long startTime, lastFixTime, lastMoveTime;

    /**
     * Creates the lock once and hands the same one to every caller; since it is not reference
     * counted, a single release frees it however many times it was acquired.
     */
    public static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "drv:trip");
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    public static void start(Context context, boolean manualStart) {
        // The flag travels as the u_m_std extra and is read back in onStartCommand.
        context.startService(new Intent(context, TripRecorderService.class).putExtra("u_m_std", manualStart));
    }

    /**
     * The trip being recorded, or null.
     */
    public static Object getPendingTrip() {
        // Hands out the TripRecorderState as a plain Object.
        return recording == null ? null : recording.state;
    }

    public static void onBatteryOk(Context context) {
        // Only forwards to the session; a running trip goes on.
        AppManager.getInstance().getState().getSession().onPause(context);
    }

    public static void onBatteryLow(Context context) {
        // The running trip is ended with END_BATTERY before the session is told to stop.
        if (recording != null) {
            recording.finish(END_BATTERY);
        }
        AppManager.getInstance().getState().getSession().onStop(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while another trip records, or a redelivery with a null intent, does nothing.
        if (recording == null && intent != null) {
            begin(intent.getBooleanExtra("u_m_std", false));
        }
        // A killed service is not recreated, so a trip cut short that way is not resumed here.
        return START_NOT_STICKY;
    }

    private void begin(boolean manualStart) {
        recording = this;
        manual = manualStart;
        // All three clocks start at the same instant, so until the first fix arrives the no-fix
        // and stop limits count from the trip start.
        startTime = lastFixTime = lastMoveTime = System.currentTimeMillis();
        SensorClock.getInstance().update();
        DrivingState.getInstance().start(startTime);
        // The active trip id is the start time, and finish resets it to -1.
        AppManager.getInstance().getState().getStore().setActiveTripId(startTime);
        EventLogger.getInstance().reportEvent(EventLogger.EventType.trip_start);

        points = new TripPoints();
        // The same TripPoints goes into the state, so the report sees the fixes that pointAt
        // reads.
        state = new TripRecorderState(this, points, new TripCallback());
        state.setStartTime(startTime);
        state.setAppConfig(AppConfig.load());
        state.setBatteryTracker(new BatteryEventTracker());
        state.setBluetoothScans(new HashMap<String, BluetoothScanResult>());
        // where the car stood before the trip: the last trip's end
        state.setLastLocation(AppManager.getInstance().getState().getStore().getLastTripLocation());
        activity = new ActivityTracker();
        activity.resetConfidence();
        activity.startSession();
        activity.startActivityPeriod();
        state.setTripActivity(activity);
        reporter = new TripReporter();
        reporter.startSession(startTime, manual);

        gps = new GpsTrackAnalyzer();
        gps.setIntervalEnabled(1);
        // The analyzer's limit is the same high threshold that onLocationChanged subtracts when it
        // reports speeding.
        gps.setSpeedDeltaLimit(AppManager.getInstance().getState().getSettings().getAlgoParams().getSpeedThresholdHigh());
        accel = new AccelProcessor();
        screen = new IntervalTracker();
        // Seeds the screen track at time 0 with the current state, on as 1 and off as 0, because
        // broadcasts report only later changes.
        screen.addSample(0, ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive() ? 1 : 0);
        distraction = new DistractionManager(this);
        distraction.startTracking();
        ExtaHighSensorService.startRecording(this, startTime);
        if (SdkConfig.getInstance().isDetectWalking()) {
            // finish sends the matching stop action under the same condition.
            startService(new Intent(this, WaDetector.class).setAction("com.pririvia.co.act.start_upd"));
        }
        // Runs as a foreground service until stopForeground in finish removes this notice.
        startForeground(77, AppManager.getInstance().getState().getSession().buildNotification(this));

        // Fixes are requested every 1000 ms with no minimum distance. Without location permission
        // the SecurityException is printed and the trip runs on with no fixes, so it ends through
        // NO_FIX_MS.
        try {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // On a device without an accelerometer, no phone-handling intervals are recorded.
        if (accelerometer != null) {
            sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // One receiver takes both the screen changes and the Bluetooth link changes.
        registerReceiver(receiver, filter);
        // The first check runs after CHECK_MS; each check re-posts itself until it ends the trip.
        handler.postDelayed(check, CHECK_MS);
    }

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            // a change to low battery ends the trip through onBatteryLow
            SystemUtils.updateBatteryState(TripRecorderService.this);
            // The battery update can already have finished the trip, and then nothing more is
            // checked.
            if (state == null) {
                return;
            }
            // The no-fix limit takes priority: when both 5-minute limits have passed, the reason
            // is END_NO_FIX.
            if (now - lastFixTime >= NO_FIX_MS) {
                finish(END_NO_FIX);
            } else if (now - lastMoveTime >= STOP_MS) {
                finish(END_STOP);
            } else if (SdkConfig.getInstance().isDetectWalking() && activity.isSessionFlagged()) {
                finish(END_WALKING);
            } else {
                // Re-posted only while the trip goes on, so finish needs a single removeCallbacks.
                handler.postDelayed(this, CHECK_MS);
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Milliseconds since the trip started, the time base shared with the accelerometer and
            // GPS tracks.
            long at = System.currentTimeMillis() - startTime;
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screen.addSample(at, 1);
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screen.addSample(at, 0);
            } else {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    // Logged as action,time,address. The scan map is keyed by address, so a device
                    // seen twice keeps only its latest name.
                    state.getCallback().addBluetoothEvent(intent.getAction() + "," + at + "," + device.getAddress());
                    state.getBluetoothScans().put(device.getAddress(), new ScanRecord(device.getName()));
                }
            }
        }
    };

    @Override
    public void onLocationChanged(Location location) {
        long now = System.currentTimeMillis();
        double lat = location.getLatitude(), lon = location.getLongitude(), alt = location.getAltitude();
        // m/s is converted to mph: 10 m/s gives 22.37 mph, which is at or above MOVING_MPH and so
        // counts as driving.
        float mph = location.getSpeed() * 2.23694f;
        // Any fix, moving or not, resets the no-fix limit.
        lastFixTime = now;
        if (mph >= MOVING_MPH) {
            lastMoveTime = now;
        }
        // The raw fix also goes into the shared track, which pointAt and the false-trip test read.
        points.onLocationChanged(location);
        activity.setLocation(lat, lon, now);
        // Both the fix's own time and the arrival time are passed relative to startTime.
        gps.processSample(location.getTime() - startTime, now - startTime, mph, (float) alt, location.getAccuracy(), lat, lon, location.getBearing());

        // the analyzer's outputs of this fix: a speed rise, a speed drop, a turn, the end of a
        // run over the speed limit
        if (gps.getRiseSpeedChange() != 0) {
            // The speed change is scaled by 0.045607 into g for the severity bands: a change of 10
            // gives about 0.456 g, severity 2.
            float g = gps.getRiseSpeedChange() * 0.045607f;
            reporter.addSensorEvent(1, startTime + gps.getRiseDeliveryTs(), gps.getRiseSpeed(), gps.getRiseSpeedChange(), lat, lon, alt, severity(g), g);
            state.setAccelCount(state.getAccelCount() + 1);
        }
        if (gps.getDropSpeedChange() != 0) {
            // A drop's change is negated so braking also gets a positive g and the same bands.
            float g = -gps.getDropSpeedChange() * 0.045607f;
            reporter.addSensorEvent(2, startTime + gps.getDropDeliveryTs(), gps.getDropSpeed(), gps.getDropSpeedChange(), lat, lon, alt, severity(g), g);
            state.setBrakeCount(state.getBrakeCount() + 1);
        }
        if (gps.getAngleChange() != 0) {
            // Every turn is counted, but only turns at CORNER_MPH or faster become reported
            // events, with fixed severity 2 and a g of 0.
            state.setTurnCount(state.getTurnCount() + 1);
            if (gps.getTurnSpeed() >= CORNER_MPH) {
                reporter.addSensorEvent(3, startTime + gps.getTurnDeliveryTs(), gps.getTurnSpeed(), gps.getAngleChange(), gps.getTurnLatitude(), gps.getTurnLongitude(), gps.getTurnAltitude(), 2, 0);
                state.setCornerCount(state.getCornerCount() + 1);
            }
        }
        // A stop flag of 1 closes a speeding run. The excess over the limit picks severity 1 from
        // 15, 2 from 5 and otherwise 3, so a limit of 65 with a highest speed of 72 gives excess 7
        // and severity 2. The duration is whole seconds between the run's first and last delivery.
        if (gps.getStopFlag() == 1) {
            float limit = AppManager.getInstance().getState().getSettings().getAlgoParams().getSpeedThresholdHigh();
            long seconds = (gps.getLastRunDelivery() - gps.getFirstDeliveryTs()) / 1000;
            reporter.addSpeedEvent(startTime + gps.getFirstDeliveryTs(), gps.getHighestSpeed() - limit, gps.getHighestSpeed(),
                    gps.getHighestSpeed() - limit >= 15 ? 1 : gps.getHighestSpeed() - limit >= 5 ? 2 : 3, seconds,
                    gps.getStartLatitude(), gps.getStartLongitude(), 0, gps.getLastRunLatitude(), gps.getLastRunLongitude());
        }
    }

    private static int severity(float g) {
        // Shared by rises and drops: 0.5 g or more is 1, 0.35 g or more is 2, anything lower is 3,
        // so a lower number means a harder event.
        return g >= 0.5f ? 1 : g >= 0.35f ? 2 : 3;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Each axis is divided by standard gravity, so a phone lying still reads about (0, 0,
            // 1) in g, stamped in milliseconds since startTime.
            accel.addSample(System.currentTimeMillis() - startTime, event.values[0] / SensorManager.GRAVITY_EARTH,
                    event.values[1] / SensorManager.GRAVITY_EARTH, event.values[2] / SensorManager.GRAVITY_EARTH);
        }
    }

    /**
     * The recorded point at or before the time, else the first one: [lat, lon, alt, mph].
     */
    private double[] pointAt(long time) {
        List stamps = points.getTimestamps();
        int i = 0;
        // Linear scan to the last stamp not after the time: stamps 100, 200, 300 with time 250
        // give index 1, and a time before 100 stays at 0. Stamps are epoch times, so callers add
        // startTime to relative times.
        while (i + 1 < stamps.size() && (Long) stamps.get(i + 1) <= time) {
            i++;
        }
        // The loop never runs on an empty track, so this check still returns four zeros.
        if (stamps.isEmpty()) {
            return new double[4];
        }
        // Index i is valid in every list because TripPoints adds one entry to each list per fix.
        return new double[]{points.getCoordinates().get(i).get(0), points.getCoordinates().get(i).get(1),
                points.getAltitudes().get(i), points.getSpeeds().get(i)};
    }

    /**
     * Stops sensing, cuts every track at the last time the car moved, fills the state and hands
     * it to the reporter, which saves and uploads the trip.
     */
    private void finish(int reason) {
        // A trip already finished by check or by onBatteryLow returns here, so unregistering
        // happens only once.
        if (state == null) {
            return;
        }
        // Cancels the pending check, which would otherwise run after the service has stopped.
        handler.removeCallbacks(check);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        unregisterReceiver(receiver);
        distraction.stopTracking();
        if (SdkConfig.getInstance().isDetectWalking()) {
            startService(new Intent(this, WaDetector.class).setAction("com.pririvia.co.act.stop_upd"));
        }

        // The cut is in milliseconds since the start: the analyzer's last moment of movement, or
        // else now. This trims the parked tail from every track, so movement ending at 1 200 000
        // with finish at 1 500 000 gives a cut of 1 200 000.
        long cut = gps.getMoveEndTs() > 0 ? gps.getMoveEndTs() : System.currentTimeMillis() - startTime;
        gps.trimIntervals(cut);
        accel.cutIntervalsBefore(cut);
        screen.trimBefore(cut);
        // phone handled (orientation changes) with the screen on, and that while driving
        IntervalIntersector intersector = new IntervalIntersector();
        // Set A is the accelerometer intervals, B the screen-on intervals and C the analyzer's GPS
        // intervals. The first intersection yields handling with the screen on, and the second
        // keeps only what also overlaps C.
        for (int i = 0; i < accel.getIntervalCount(); i++) {
            intersector.addA(accel.getIntervalStart(i), accel.getIntervalEnd(i));
        }
        long screenOn = 0;
        for (int i = 0; i < screen.getIntervalCount(); i++) {
            intersector.addB(screen.getStartTime(i), screen.getEndTime(i));
            // Screen-on time is summed over the trimmed intervals in milliseconds and turned into
            // seconds later.
            screenOn += screen.getEndTime(i) - screen.getStartTime(i);
        }
        for (int i = 0; i < gps.getIntervalCount(); i++) {
            intersector.addC(gps.getIntervalStart(i), gps.getIntervalEnd(i));
        }
        intersector.intersectOrientScreen();
        intersector.intersectOrientScreenSpeed();
        long handled = 0, used = 0;
        for (int i = 0; i < intersector.getResultCount(); i++) {
            handled += intersector.getResultEnd(i) - intersector.getResultStart(i);
        }
        for (int i = 0; i < intersector.getSpeedResultCount(); i++) {
            long from = intersector.getSpeedStart(i), span = intersector.getSpeedEnd(i) - from;
            double[] at = pointAt(startTime + from), to = pointAt(startTime + from + span);
            // Each span of handling while driving becomes an event from its start point to its end
            // point, with severity 1 from 60 s, 2 from 20 s and otherwise 3, so a 30 000 ms span
            // gets 2.
            reporter.addTimedEvent(startTime + from, span, span >= 60_000 ? 1 : span >= 20_000 ? 2 : 3, 0, at[0], at[1], at[2], to[0], to[1]);
            used += span;
        }
        List<PhoneCallEvent> calls = new EventAnalyzer().analyze(distraction.getEventLog());
        for (PhoneCallEvent call : calls) {
            int accessories = 0;
            for (int accessory : call.getAccessories()) {
                // Accessory flags are OR-ed into one mask: a call with none gets severity 1, and a
                // call with any gets 3.
                accessories |= accessory;
            }
            double[] at = pointAt(call.getStartTime()), to = pointAt(call.getStartTime() + call.getDuration());
            // at[3] is the speed in mph at the call's start.
            reporter.addLocatedEvent(call.getStartTime(), call.getDuration(), accessories, accessories == 0 ? 1 : 3, call.getType(),
                    at[0], at[1], at[2], to[0], to[1], at[3]);
        }
        try {
            // If building this JSON fails, the error is printed and the trip JSON stays unset, but
            // the trip is still reported.
            state.setTripJson(new JSONObject().put("calls", new JSONArray(new Gson().toJson(calls)))
                    .put("screenOnSec", screenOn / 1000).put("handledSec", handled / 1000).put("handledDrivingSec", used / 1000));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // the scoring inputs (see AppConfig): distances in miles, times in seconds
        long moving = gps.getMovingDuration();
        // Capping at the moving time keeps the low-speed share at or below 100 %: moving 600 s
        // with 150 s below gives 25 % low and 75 % high. With no moving time the shares are 0 and
        // 100.
        long below = Math.min(gps.getBelowDuration(), moving);
        // Miles become meters and are truncated, so 2.5 miles is stored as 4023.
        state.setDistanceMeters((int) (gps.getMovingDistance() * 1609.34f));
        state.setMovingMiles(gps.getMovingDistance());
        state.setSpeedingMiles(gps.getSpeedSum());
        state.setLowSpeedSeconds((int) below);
        state.setMovingSeconds(moving);
        // The end time is the cut, not the moment finish ran.
        state.setEndTime(startTime + cut);
        state.setHandledDrivingSeconds(used / 1000);
        state.setHandledSeconds(handled / 1000);
        state.setScreenOnSeconds(screenOn / 1000);
        state.setLowSpeedPercent(moving > 0 ? 100f * below / moving : 0);
        state.setHighSpeedPercent(100 - state.getLowSpeedPercent());
        state.setFastSpeed(gps.computeFastSpeed());
        state.setAverageSpeed(gps.computeAverageSpeed());
        state.setPeakSpeed(gps.getPeakSpeed());
        // There are 151 bins: each of 0 to 149 sums the span from i to i+1, and bin 150 collects
        // everything from 150 up to 1000.
        long[] speedSeconds = new long[151];
        for (int i = 0; i < 150; i++) {
            speedSeconds[i] = gps.sumSpeedBinTimes(i, i + 1);
        }
        speedSeconds[150] = gps.sumSpeedBinTimes(150, 1000);
        state.setSpeedBinSeconds(speedSeconds);
        state.setTotalSpeedSeconds((int) gps.sumSpeedBinTimes(0, 1000));
        state.setSeconds0To15((int) gps.sumSpeedBinTimes(0, 15));
        state.setSeconds15To35((int) gps.sumSpeedBinTimes(15, 35));
        state.setSeconds35To55((int) gps.sumSpeedBinTimes(35, 55));
        state.setSeconds55To75((int) gps.sumSpeedBinTimes(55, 75));
        state.setSeconds75Up((int) gps.sumSpeedBinTimes(75, 1000));
        state.setGpsSampleCount((int) gps.sumAllAccuracyBins());
        state.setAverageGpsAccuracy((int) gps.computeAccuracyMean());
        state.setAccuracy0To15Count((int) gps.sumAccuracyBins(0, 14));
        state.setAccuracy15To30Count((int) gps.sumAccuracyBins(15, 29));
        state.setAccuracy30To50Count((int) gps.sumAccuracyBins(30, 49));
        state.setAccuracy50To65Count((int) gps.sumAccuracyBins(50, 64));
        state.setAccuracy65To100Count((int) gps.sumAccuracyBins(65, 99));
        state.setAccuracy100UpCount((int) gps.sumAccuracyBins(100, 199));
        state.setLatitude(gps.getLastLatitude());
        state.setLongitude(gps.getLastLongitude());
        // Altitude comes from the recorded point at the cut, and is 0 when the track is empty.
        state.setAltitude(pointAt(startTime + cut)[2]);
        state.getBatteryTracker().update(this);
        // The activity period closes with 2 after walking and with 4 for every other reason.
        activity.endPeriod(reason == END_WALKING ? 2 : 4);
        activity.stopSession();

        // the recording notice goes before the trip's own notice, which takes the same id
        stopForeground(true);
        // A trip whose peak never reached driving speed but that has at least one fix is
        // cancelled; its high-rate recording is stopped with the false-trip flag set.
        boolean falseTrip = gps.getPeakSpeed() < MOVING_MPH && !points.getCoordinates().isEmpty();
        ExtaHighSensorService.stopRecording(this, startTime, startTime + cut, true, falseTrip);
        if (falseTrip) {
            reporter.cancelTrip();
        } else {
            // The status carries the end reason, for example 1 for END_STOP.
            state.setStatus(reason);
            reporter.endTrip(null, state, manual);
            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.trip_stop, "" + reason);
            // A latitude of exactly 0 is taken as no position, and then no watch is started.
            if (gps.getLastLatitude() != 0) {
                // the car is parked here: watch for the next trip from this point
                Bundle extras = new Bundle();
                extras.putParcelable("com.pririvia.core.dt.GM.EXTRA_LO_KEY", new LatLng(gps.getLastLatitude(), gps.getLastLongitude()));
                extras.putInt("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", 3);
                EventLogger.getInstance().reportEvent(EventLogger.EventType.trip_end_geo_upd);
                GManipulator.start("com.pririvia.core.dt.GM.UP_BY_T", extras, this);
            }
        }
        DrivingState.getInstance().stop();
        AppManager.getInstance().getState().getStore().setActiveTripId(-1L);
        // Clearing state and recording lets onStartCommand begin a new trip and makes any repeat
        // call to finish return early.
        state = null;
        recording = null;
        stopSelf();
        // The lock is released only if held, and a single release is enough because it is not
        // reference counted.
        if (getWakeLock(this).isHeld()) {
            getWakeLock(this).release();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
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

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not offered.
        return null;
    }
}
