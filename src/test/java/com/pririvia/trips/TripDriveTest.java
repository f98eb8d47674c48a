/*
 * Runs whole trips end to end on Robolectric's clock. The @Config line points System time calls in
 * the sensor and engine packages to the shadow clock, so time moves only when tick advances the
 * main looper. Inputs are made by exitGeofence, activity, startTrip, drive and park. Every tick
 * also runs the services that were started, as the system would. Starts of services outside RUN
 * are kept in notRun so that tests can inspect them through lastStarted. Results are read from the
 * trip store, the notification shadow, the alarm shadow and the report that StandIn's server
 * saved.
 */
package com.pririvia.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.StandIn;
import com.pririvia.app.AppManager;
import com.pririvia.app.DrivingState;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.app.data.TripSummary;
import com.pririvia.co.common.rese.drvpass.proc.PDService;
import com.pririvia.co.de.eng.GManipulator;
import com.pririvia.co.de.eng.SpeChService;
import com.pririvia.co.de.eng.TripUpdsService;
import com.pririvia.co.de.eng.periodic.PeriodicPolicyRegistry;
import com.pririvia.co.de.eng.periodic.PolicyExecutorService;
import com.pririvia.co.de.geo.RecTrIntentService;
import com.pririvia.core.act.ActivityRecognitionIntentService;
import com.pririvia.core.common.GeocodingService;
import com.pririvia.io.storage.PrefStore;
import com.pririvia.sensor.TripRecorderService;
import com.drivewayca.R;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives under Robolectric, with the stand-in server taking the uploads (the recorder and the speed check read the device's clock, so they run
 * on its time): Play services' geofence exit, GPS fixes through the location shadow,
 * accelerometer events through the sensor shadow, the services the app starts run as the system
 * would run them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Api30LocationManager.class, instrumentedPackages = {"com.pririvia.sensor.", "com.pririvia.co.de.eng."})
public class TripDriveTest {
    // Only these services are run. GManipulator, TripUpdsService and any others are recorded
    // instead, so their intents can be checked.
    private static final List<Class<?>> RUN = Arrays.<Class<?>>asList(RecTrIntentService.class, SpeChService.class,
            TripRecorderService.class, GeocodingService.class, PDService.class, PolicyExecutorService.class,
            ActivityRecognitionIntentService.class);

    @Rule
    public final StandIn standIn = new StandIn();
    private Application app;
    private PrefStore store;
    private ShadowLocationManager gps;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    // One instance per class, kept across starts until it stops itself, as the system keeps a
    // started service alive.
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    // In start order; lastStarted depends on that to find the latest start.
    private final List<Intent> notRun = new ArrayList<Intent>();
    // drive only ever changes lat, so lon stays at -73.6 exactly, which the geofence assertion
    // relies on.
    private double lat = 45.5, lon = -73.6;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = AppManager.getInstance().getState().getStore();
        store.setUserId(7);
        store.setPhone("5145550100");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // Drains the starts queued while the app and store were set up, so later ticks see only
        // the test's own starts.
        runServices();
    }

    @Test
    public void driveFromGeofenceExitIsRecordedScoredSavedAndQueued() throws Exception {
        exitGeofence();
        drive(12, 15, false);
        assertNotNull("the speed check saw the trip and the recorder runs", TripRecorderService.getPendingTrip());
        assertFalse("the speed check ended with the trip start", running.containsKey(SpeChService.class));
        activity(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80), new DetectedActivity(DetectedActivity.STILL, 20));
        drive(60, 15, false);
        activity(new DetectedActivity(DetectedActivity.IN_VEHICLE, 100));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        drive(30, 15, true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        drive(150, 15, false);
        for (int speed = 14; speed > 0; speed--) {
            drive(1, speed, false);
        }
        double endLat = lat;
        // the phone is picked up once the car stands; still on when the trip ends
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        drive(340, 0, false);

        assertNull(TripRecorderService.getPendingTrip());
        assertFalse(DrivingState.getInstance().isActive());
        List<TripSummary> trips = (List<TripSummary>) AppHolder.getDriverStore().getTrips(TripSummary.class);
        assertEquals(1, trips.size());
        TripSummary trip = trips.get(0);
        // Distance at 15 m/s is 12 + 60 + 30 + 150 = 252 s × 15 = 3780 m, plus 105 m from slowing
        // 14..1 m/s: 3885 m, about 2.41 miles.
        assertTrue(trip.getDistanceMiles() > 2);
        assertNotNull(trip.getTips());
        JsonObject saved = new Gson().toJsonTree(trip).getAsJsonObject();
        assertEquals("Unknown address", saved.get("startAddress").getAsString());
        assertEquals("Unknown address", saved.get("endAddress").getAsString());

        JSONObject report = uploadedReport();
        assertEquals(1, report.getInt("end_trip_reason"));
        assertEquals(trip.getTotal(), report.getJSONObject("Summary").getJSONObject("scores").getInt("DrivingScore"));
        assertTrue(report.getJSONObject("Summary").getJSONObject("tripTexts").has("drivingStyle"));
        assertEquals(30, report.getJSONObject("phoneUseReport").getInt("screenOnSec"));
        JSONArray events = report.getJSONArray("events");
        assertEquals("PhoneUsage", events.getJSONArray(0).getString(0));
        assertTrue(trip.getScores()[6] < 100);
        JSONObject activityStats = report.getJSONObject("activityStats");
        // 90 is the mean of the two in-vehicle confidences, 80 and 100; sum 100 matches each
        // result's confidences adding up to 100.
        assertEquals(90, activityStats.getInt("in_vehicle"));
        assertEquals(100, activityStats.getInt("sum"));

        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notices).getNotification(77);
        assertEquals(app.getString(R.string.last_trip_notif_title), shadowOf(notice).getContentTitle());
        assertEquals(app.getString(R.string.last_trip_notif_text1, trip.getTotal()), shadowOf(notice).getContentText());
        // Firing the notification's first action, then ticking so the started service runs, is
        // expected to remove notification 77.
        notice.actions[0].actionIntent.send();
        tick(0);
        assertNull(shadowOf(notices).getNotification(77));

        Intent geofence = lastStarted(GManipulator.class);
        assertEquals("com.pririvia.core.dt.GM.UP_BY_T", geofence.getAction());
        LatLng end = geofence.getParcelableExtra("com.pririvia.core.dt.GM.EXTRA_LO_KEY");
        // A tolerance of 1e-3 degrees, about 111 m, allows for fixes the recorder took before or
        // after the stop.
        assertEquals(endLat, end.latitude, 1e-3);
        assertEquals(-73.6, end.longitude, 1e-9);
    }

    @Test
    public void harshBrakingDriveScoresLowerThanSmoothOne() throws Exception {
        startTrip();
        drive(240, 15, false);
        park();
        startTrip();
        drive(120, 15, false);
        // From 15 to 5 m/s between two fixes one second apart: a 10 m/s drop, the only sharp
        // change in either trip, since the climb back is 1 m/s per second.
        drive(1, 5, false);
        for (int speed = 6; speed <= 15; speed++) {
            drive(1, speed, false);
        }
        drive(110, 15, false);
        park();

        List<TripSummary> trips = (List<TripSummary>) AppHolder.getDriverStore().getTrips(TripSummary.class);
        assertEquals(2, trips.size());
        // Trips are expected in the order they were saved: the smooth trip first.
        TripSummary smooth = trips.get(0), harsh = trips.get(1);
        assertEquals(100, smooth.getScores()[1]);
        assertTrue(harsh.getScores()[1] < 50);
        assertTrue(harsh.getTotal() < smooth.getTotal());
        assertEquals(1, harsh.getEventsByType().get(2).size());
    }

    @Test
    public void slowMovementAfterGeofenceExitIsNoTrip() {
        exitGeofence();
        // 310 s at 1 m/s moves only 310 m; the whole engine is expected to stop without recording,
        // and to re-place the geofence where the phone now is.
        drive(310, 1, false);

        assertTrue(running.isEmpty());
        assertFalse(DrivingState.getInstance().isPaused());
        assertEquals(0, AppHolder.getDriverStore().getTrips(TripSummary.class).size());
        Intent geofence = lastStarted(GManipulator.class);
        assertEquals(2, geofence.getIntExtra("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", 0));
        LatLng at = geofence.getParcelableExtra("com.pririvia.core.dt.GM.EXTRA_LO_KEY");
        assertEquals(lat, at.latitude, 1e-4);
        for (Intent intent : notRun) {
            assertFalse(TripRecorderService.class.getName().equals(intent.getComponent().getClassName()));
        }
    }

    @Test
    public void lowBatteryEndsTripAndSavesItEvenWithoutFix() throws Exception {
        startTrip();
        // The store is told the battery was fine before the 3-of-100 reading arrives as a sticky
        // battery broadcast.
        store.setBatteryOk(true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // No fix is sent; 30 s of clock lets the recorder's timed check see the low level and end
        // the trip.
        tick(30_000);

        assertNull(TripRecorderService.getPendingTrip());
        assertEquals(1, AppHolder.getDriverStore().getTrips(TripSummary.class).size());
        assertEquals(3, uploadedReport().getInt("end_trip_reason"));
    }

    @Test
    public void tripEndingAtSpeedKeepsItsSlowStartInTheSpeedTimes() throws Exception {
        startTrip();
        drive(60, 3, false);
        drive(120, 15, false);
        store.setBatteryOk(true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 100));
        tick(30_000);

        JSONObject times = uploadedReport().getJSONObject("Summary").getJSONObject("speedTimes");
        // getInt is widened to double, so these are delta assertions: 59 ± 1. At 3 m/s ≈ 6.7 mph
        // and 15 m/s ≈ 33.6 mph, the two stretches fit 0-15 and 15-35 if the bands are miles per
        // hour.
        assertEquals(59, times.getInt("0-15"), 1);
        assertEquals(120, times.getInt("15-35"), 1);
    }

    @Test
    public void periodicCycleTakesAFixSendsTripTypeChangesAndSetsTheNextAlarm() {
        // Dispatches periodic event 2 directly, then one stationary fix supplies the location the
        // cycle waits for.
        PeriodicPolicyRegistry.dispatchEvent(2);
        tick(0);
        drive(1, 0, false);

        assertTrue(running.isEmpty());
        assertNotNull(lastStarted(TripUpdsService.class));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals("com.pririvia.dt.LaunchService", shadowOf(alarm.operation).getSavedIntent().getAction());
        // The next alarm should fire 120 minutes after now, within 2 s.
        assertEquals(SystemClock.elapsedRealtime() + 120 * 60_000L, alarm.getTriggerAtMs(), 2000);
    }

    /**
     * Play services' broadcast for leaving the geofence around the parked car.
     */
    private void exitGeofence() {
        // Built with Play services' own Builder and marshalled into bytes, because the transition
        // broadcast carries fences as a list of parcel byte arrays under these extra names.
        Parcelable fence = (Parcelable) new Geofence.Builder().setRequestId("0endS").setCircularRegion(lat, lon, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        Parcel parcel = Parcel.obtain();
        fence.writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<byte[]>();
        fences.add(parcel.marshall());
        parcel.recycle();
        app.sendBroadcast(new Intent("com.drvway.RECEIVE_GEOFENCE_TRANSITION")
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences));
        tick(0);
    }

    /**
     * Play services' activity update, sent to the service that the app asked it to start.
     */
    private void activity(DetectedActivity... activities) {
        // ShadowSystem time, the same clock that the instrumented recorder reads, so the result's
        // time lines up with the fixes.
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(activities),
                ShadowSystem.currentTimeMillis(), SystemClock.elapsedRealtime());
        // Started directly rather than through a PendingIntent; the following tick runs it through
        // runServices.
        app.startService(new Intent(app, ActivityRecognitionIntentService.class)
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result));
        tick(0);
    }

    /**
     * The speed check's trip start.
     */
    private void startTrip() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pririvia.dt.TStD"));
        tick(0);
    }

    /**
     * One GPS fix a second northwards at the speed (m/s), the accelerometer at 5 Hz; a handled
     * phone turns over every 2 s.
     */
    private void drive(int seconds, float speed, boolean handled) {
        for (int s = 0; s < seconds; s++) {
            // One degree of latitude is about 111 km, so 15 m/s moves the car about 1.35e-4
            // degrees per fix.
            lat += speed / 111_000.0;
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAltitude(100);
            fix.setSpeed(speed);
            fix.setAccuracy(5);
            fix.setTime(ShadowSystem.currentTimeMillis());
            // Both times come from the shadow clock, so each fix is stamped one second after the
            // one before.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            gps.simulateLocation(fix);
            // Five 200 ms ticks per fix make the 5 Hz accelerometer and advance the clock exactly
            // one second per fix.
            for (int i = 0; i < 5; i++) {
                // For a handled phone, gravity lies on y while s % 4 is 0 or 1 and on z while it
                // is 2 or 3, so the phone turns over every 2 s; otherwise the phone lies flat.
                float[] g = handled && s % 4 < 2 ? new float[]{0, 9.81f, 0} : new float[]{0, 0, 9.81f};
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(g).build());
                tick(200);
            }
        }
    }

    /**
     * Slows down gently, stands until the trip ends; returns where the car stopped.
     */
    private double park() {
        for (int speed = 14; speed > 0; speed--) {
            drive(1, speed, false);
        }
        double stop = lat;
        // 340 s standing, long enough for the recorder to end the trip in each test that uses it.
        drive(340, 0, false);
        return stop;
    }

    private void tick(long millis) {
        // idleFor advances the clock and runs whatever the looper has due; services those tasks
        // started then run straight after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runServices();
    }

    /**
     * Runs the services the app started, as the system would, keeping each until it stops itself.
     */
    private void runServices() {
        Intent intent;
        // Loops until the queue is empty, including starts queued by the services run inside this
        // loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (!RUN.contains(type)) {
                    notRun.add(intent);
                    continue;
                }
                Service service = running.get(type);
                if (service == null) {
                    // Created once per class; later starts reuse the running instance, as the
                    // system would.
                    service = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
                    running.put(type, service);
                }
                if (service instanceof IntentService) {
                    // onHandleIntent is protected, so it is called by reflection and runs on the
                    // test thread rather than the service's worker thread. stopSelf follows, as
                    // IntentService stops after its queue empties.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                    service.stopSelf();
                } else {
                    // The start id is always 1, whichever start this is.
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Idles after each start so work it posted runs before the next queued start.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Iterates over a copy because entries are removed inside the loop. A removed service gets
        // onDestroy, and a later start creates a fresh instance.
        for (Service service : new ArrayList<Service>(running.values())) {
            if (shadowOf(service).isStoppedBySelf()) {
                running.remove(service.getClass());
                service.onDestroy();
            }
        }
    }

    /**
     * The trip report as the stand-in server received it.
     */
    private JSONObject uploadedReport() throws Exception {
        final File sessions = new File(standIn.dataDir(), "uploads/session");
        // The upload happens off the test thread, so this waits for the first file to appear.
        StandIn.waitFor(() -> sessions.list() != null && sessions.list().length > 0);
        // Takes the first file listed; each test expects only one upload.
        File report = sessions.listFiles()[0];
        assertTrue(report.getName().contains("session_"));
        return new JSONObject(new String(Files.readAllBytes(report.toPath()), "UTF-8"));
    }

    private Intent lastStarted(Class<?> type) {
        Intent last = null;
        for (Intent intent : notRun) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                last = intent;
            }
        }
        return last;
    }
}
