/*
 * Drives the walking detection of a trip under Robolectric. The false-alarm detector, the trip
 * recorder and the walking detector are each started through the app's own start calls, then run
 * from the shadow application's queue of started services. Activity results reach the app as Play
 * services sends them, through the walking detector's PendingIntent, and
 * ActivityRecognitionIntentService handles the start this queues. The test then checks three
 * things: a result led by walking flags the tracker's session, the recorder ends the trip at its
 * next check, and the updates are cancelled only when the walking detector itself stops.
 */
package com.pririvia.core.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.pririvia.sensor.TripRecorderService;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The app's next start of the service; starts of other services are passed over. */
    private Intent next(Class<?> cls) {
        // Starts ahead of the wanted one are taken off the queue for good. If none matches, the
        // queue runs dry, started becomes null and the loop fails the test with a
        // NullPointerException.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!cls.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** Runs the app's next start of the service. */
    private <T extends android.app.Service> ServiceController<T> run(Class<T> cls) {
        // Each start gets its own start id: 1 here, then 2 and 3 for the later stop commands.
        return Robolectric.buildService(cls, next(cls)).create().startCommand(0, 1);
    }

    /** Play services delivers a result by sending the requester's PendingIntent with it. */
    private void deliver(PendingIntent pi, DetectedActivity... activities) throws Exception {
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(activities),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        pi.send(app, 0, new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result));
        // The PendingIntent is one for a service, so sending it queues a start; this takes that
        // start as the next one in the queue.
        Intent delivered = shadowOf(app).getNextStartedService();
        // handleIntent runs onHandleIntent at once on the test thread, so the tracker is already
        // updated when deliver returns.
        Robolectric.buildIntentService(ActivityRecognitionIntentService.class, delivered).handleIntent();
    }

    @Test
    public void walkingDuringTripFlagsSessionAndFillsPeriod() throws Exception {
        // Drops starts left over from application setup, so next() sees only this test's starts.
        shadowOf(app).clearStartedServices();
        // Speed check running (SpeChService starts the false-alarm detector).
        FalseAlarmDetector.start(app);
        ServiceController<FalseAlarmDetector> falseAlarm = run(FalseAlarmDetector.class);

        // Trip recorder: its tracker session and period, and the walking detector it starts.
        TripRecorderService.start(app, false);
        ServiceController<TripRecorderService> recorder = run(TripRecorderService.class);
        // Read by reflection from the private field named activity; renaming that field breaks the
        // test.
        ActivityTracker tracker = ReflectionHelpers.getField(recorder.get(), "activity");
        ServiceController<WaDetector> walking = run(WaDetector.class);
        PendingIntent pi = ReflectionHelpers.<ActivityUpdateRequester>getField(walking.get(), "updater").getPendingIntent();

        // The speed check ends once the trip started: its updates go, the walking detector's stay.
        FalseAlarmDetector.stop(app);
        // stop() queues a start command; it is delivered as start id 2 and must make the detector
        // stop itself.
        falseAlarm.withIntent(next(FalseAlarmDetector.class)).startCommand(0, 2);
        assertTrue(shadowOf(falseAlarm.get()).isStoppedBySelf());
        assertFalse(shadowOf(pi).isCanceled());

        // In vehicle leads this result 60 to 20, so there is no flag. In the next result on foot
        // leads 20 to 10, and that flags the session.
        deliver(pi, new DetectedActivity(DetectedActivity.IN_VEHICLE, 60), new DetectedActivity(DetectedActivity.ON_FOOT, 20));
        assertFalse(tracker.isSessionFlagged());
        deliver(pi, new DetectedActivity(DetectedActivity.ON_FOOT, 20), new DetectedActivity(DetectedActivity.STILL, 10));
        assertTrue(tracker.isSessionFlagged());

        // The recorder's next check ends the trip on walking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(recorder.get()).isStoppedBySelf());
        assertEquals(1, tracker.getWalkingsJson().length());
        JSONObject period = tracker.getPeriods().getJSONObject(0);
        assertEquals("wal", period.getString("end_reason"));
        // The expected values equal each type's mean over the two results: in vehicle (60 + 0) / 2
        // = 30, on foot (20 + 20) / 2 = 20.
        assertEquals(30, period.getJSONObject("weighted").getInt("in_vehicle"));
        assertEquals(20, period.getJSONObject("weighted").getInt("on_foot"));
        assertEquals(20, tracker.getConfidenceSummary().getInt("on_foot"));

        // The walking detector's next queued start is run as start id 3; only then is the
        // PendingIntent that Play services would use cancelled.
        walking.withIntent(next(WaDetector.class)).startCommand(0, 3);
        assertTrue(shadowOf(pi).isCanceled());
        assertTrue(shadowOf(walking.get()).isStoppedBySelf());
    }
}
