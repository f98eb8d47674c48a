/*
 * Checks that ExtaHighSensorService records accelerometer samples between startRecording and
 * stopRecording and writes them as JSON to a file named after the start time. The service is built
 * from the intent each static call records, so start and stop reach one service instance in order.
 * The file is then polled, as it is completed outside the test's own calls, and its samples,
 * timestamps and units are checked against the stop time.
 */
package com.pririvia.co.re.hf.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.pririvia.app.AppManager;
import com.pririvia.sensor.SensorClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RawCaptureTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Up to 100 rounds of 50 ms, about 5 s; a file counts as complete only when it ends with ]},
     * so a partly written file is never parsed.
     */
    private String readWhenClosed(File file) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (text.endsWith("]}")) return text;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("raw data file not closed");
    }

    @Test
    public void tripRecordsAccelerometerUpToLastStop() throws Exception {
        // Server config keeps one minute of raw data.
        AppManager.getInstance().getState().getStore().setServerConfig("{\"cId\":1,\"cIdVersion\":1,\"data\":{\"algoParams\":{\"sampleRate\":1}}}");
        // Reloading lets the settings take up the config just stored.
        AppManager.getInstance().getState().getSettings().reloadConfig();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered with the shadow so the service has a sensor to listen
        // to.
        sensors.addSensor(accel);
        // Clearing earlier starts makes the next started service the recording start.
        shadowOf(app).clearStartedServices();

        // Trip recorder: clock pinned, capture started.
        SensorClock.getInstance().update();
        // The wall time after the clock update is the recording start, which also names the output
        // file.
        long start = SensorClock.getInstance().getWallTimeMillis();
        ExtaHighSensorService.startRecording(app, start);
        Intent startIntent = shadowOf(app).getNextStartedService();
        ServiceController<ExtaHighSensorService> service =
                Robolectric.buildService(ExtaHighSensorService.class, startIntent).create().startCommand(0, 1);

        // 4.5 s at 100 Hz, 1 G on z.
        for (int i = 0; i < 450; i++) {
            // Sensor time steps 10 ms from 1 s: sample i is at 1000 + 10·i ms, so the 450 samples
            // span 4490 ms.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                    .setValues(new float[]{0f, 0f, SensorManager.GRAVITY_EARTH})
                    .setTimestamp(1_000_000_000L + i * 10_000_000L).build());
        }

        // Trip end: last stop 4 s in; kept, not discarded.
        ExtaHighSensorService.stopRecording(app, start, start + 4000, true, false);
        // The stop intent goes to the same service instance as a second start command, with start
        // id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        String text = readWhenClosed(new File(app.getFilesDir(), start + "_rawextra.txt"));
        JSONObject file = new JSONObject(text);
        // phoneData is not empty, and a single data record holds every kept sample.
        assertTrue(file.getJSONObject("phoneData").length() > 0);
        assertEquals(1, file.getJSONArray("data").length());
        JSONObject buffer = file.getJSONArray("data").getJSONObject(0).getJSONObject("accelBuffer");
        JSONArray ts = buffer.getJSONArray("TS");
        // The last stop at start + 4000 keeps samples 0 to 399, 400 of the 450, with times mapped
        // to wall time from start to start + 3990.
        assertEquals(400, buffer.getJSONArray("accelInG").length());
        assertEquals(400, ts.length());
        assertEquals(start, ts.getLong(0));
        assertEquals(start + 3990, ts.getLong(399));
        // GRAVITY_EARTH on z is stored as 1.0, so values are written in units of standard gravity.
        assertEquals(1.0, buffer.getJSONArray("accelInG").getJSONArray(0).getDouble(2), 1e-4);
        // Once stopped, the service has stopped itself and removed its sensor listener.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(sensors.getListeners().isEmpty());
    }
}
