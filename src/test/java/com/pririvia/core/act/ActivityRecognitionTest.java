package com.pririvia.core.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service start the app just asked for. */
    private <T extends android.app.Service> ServiceController<T> run(Class<T> cls) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(cls, started).create().startCommand(0, 1);
    }

    /** Play services delivers a result by sending the requester's PendingIntent with it. */
    private void deliver(PendingIntent pi, DetectedActivity... activities) throws Exception {
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(activities),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        pi.send(app, 0, new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result));
        Intent delivered = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(ActivityRecognitionIntentService.class, delivered).handleIntent();
    }

    @Test
    public void walkingDuringTripFlagsSessionAndFillsPeriod() throws Exception {
        shadowOf(app).clearStartedServices();
        // Speed check running (SpeChService starts the false-alarm detector).
        FalseAlarmDetector.start(app);
        ServiceController<FalseAlarmDetector> falseAlarm = run(FalseAlarmDetector.class);

        // Trip recorder: tracker session and period, walking detector.
        ActivityTracker tracker = new ActivityTracker();
        tracker.resetConfidence();
        tracker.startSession();
        tracker.startActivityPeriod();
        app.startService(new Intent(app, WaDetector.class).setAction("com.pririvia.co.act.start_upd"));
        ServiceController<WaDetector> walking = run(WaDetector.class);
        PendingIntent pi = ReflectionHelpers.<ActivityUpdateRequester>getField(walking.get(), "updater").getPendingIntent();

        // The speed check ends once the trip started: its updates go, the walking detector's stay.
        FalseAlarmDetector.stop(app);
        Intent stop = shadowOf(app).getNextStartedService();
        falseAlarm.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(falseAlarm.get()).isStoppedBySelf());
        assertFalse(shadowOf(pi).isCanceled());

        deliver(pi, new DetectedActivity(DetectedActivity.IN_VEHICLE, 60), new DetectedActivity(DetectedActivity.ON_FOOT, 20));
        assertFalse(tracker.isSessionFlagged());
        deliver(pi, new DetectedActivity(DetectedActivity.ON_FOOT, 20), new DetectedActivity(DetectedActivity.STILL, 10));
        assertTrue(tracker.isSessionFlagged());

        tracker.endPeriod(2);
        tracker.stopSession();
        assertEquals(1, tracker.getWalkingsJson().length());
        JSONObject period = tracker.getPeriods().getJSONObject(0);
        assertEquals("wal", period.getString("end_reason"));
        assertEquals(30, period.getJSONObject("weighted").getInt("in_vehicle"));
        assertEquals(20, period.getJSONObject("weighted").getInt("on_foot"));
        assertEquals(20, tracker.getConfidenceSummary().getInt("on_foot"));

        app.startService(new Intent(app, WaDetector.class).setAction("com.pririvia.co.act.stop_upd"));
        walking.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertTrue(shadowOf(pi).isCanceled());
        assertTrue(shadowOf(walking.get()).isStoppedBySelf());
    }
}
