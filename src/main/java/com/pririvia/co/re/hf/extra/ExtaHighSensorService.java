/*
 * Runs a started Android service that records accelerometer samples through a SensorTracker
 * feeding a SensorForwarder, and hands the buffered data to a RawDataLogger file writer. Start and
 * stop arrive as intents handled in onStartCommand. Callbacks from the forwarder (onFinished,
 * onDataReady) and from the logger (onStop) then decide whether to write, close or delete the file
 * before the service stops. The running, stopRequested and lastZeroTs fields carry state between
 * these intents and callbacks.
 */
package com.pririvia.co.re.hf.extra;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pririvia.app.AppManager;
import com.pririvia.sensor.SensorClock;
import com.pririvia.co.re.hf.SensorHub;
import com.pririvia.co.re.hf.SensorSource;
import com.pririvia.co.re.hf.SensorTracker;

public class ExtaHighSensorService extends Service implements SensorSource.Listener, SensorForwarder.Listener {
    public static final String CLASS_NAME = ExtaHighSensorService.class.getCanonicalName();

    private SensorHub sampler;
    private SensorForwarder forwarder;
    private long startTs;
    private long lastZeroTs;
    private boolean running;
    private boolean stopRequested;
    private RawDataLogger recorder;
    private static String END_TRIGGER_KEY="sh_sa_b";

    public static void startRecording(final Context context, long startTs) {
        Intent intent = new Intent(context, ExtaHighSensorService.class);
        intent.setAction("hf_start");
        intent.putExtra("exrta_start_ts", startTs);
        context.startService(intent);
    }

    public static void stopRecording(final Context context, long rideStartTs, long lastZero, boolean isEndTrigger,
            boolean endTriggerEnabled) {
        Intent intent = new Intent(context, ExtaHighSensorService.class);
        intent.putExtra("exrta_is_end_tri", isEndTrigger);
        intent.putExtra("exrta_start_ts", rideStartTs);
        intent.putExtra("exrta_last_zero_ts", lastZero);
        intent.putExtra(END_TRIGGER_KEY, endTriggerEnabled);
        intent.setAction("hf_stop");
        context.startService(intent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to act on, so the service stops at once.
        if (intent == null) {
            stopSelf();
        } else {
            String action = intent.getAction();
            startTs = intent.getLongExtra("exrta_start_ts", -1);
            // The logger is built once per service instance, so its file name comes from the start
            // timestamp of the first intent; a missing extra gives -1, which the logger replaces
            // with the current time.
            if (null == recorder) {
                recorder = new RawDataLogger(startTs, this);
            }

            if (action.equals("hf_start") && !running) {
                running = true;
                startSampling();
            } else if (action.equals("hf_stop")) {
                // stopRequested latches: once an end-trigger stop has been seen, later stop
                // intents set lastZeroTs to 0, so no trimming happens.
                if (!stopRequested) {
                    stopRequested = intent.getBooleanExtra("exrta_is_end_tri", false);
                    lastZeroTs = intent.getLongExtra("exrta_last_zero_ts", 0);
                } else {
                    lastZeroTs = 0;
                }
                // Only an end-trigger stop with END_TRIGGER_KEY set discards the recording; every
                // other stop goes through stopSampling.
                if (stopRequested && intent.getBooleanExtra(END_TRIGGER_KEY, false)) {
                    finishRecording();
                } else {
                    stopSampling();
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    private void startSampling() {
        startSensing();

    }

    private void startSensing() {
        final long intervalStartMs = SensorClock.getInstance().getUptimeMillis();
        final long startTimestampMs = SensorClock.getInstance().getWallTimeMillis();
        if (null != sampler) {
            sampler.stop();
        }

        int sampleRate = AppManager.getInstance().getState().getSettings().getSampleRate();
        if (sampleRate > 0) {
            // Uses a window size of 100 and a ring capacity of sampleRate * 60 * 100 samples, so a
            // rate of 2 gives 12000 samples, or 120 windows.
            forwarder = new SensorForwarder("accelBuffer", "accelInG", this, 100, sampleRate);

            sampler = new SensorTracker(getApplicationContext(), startTimestampMs, intervalStartMs, 100, forwarder);
        } else {
            // With no positive rate, no forwarder is created and the run ends through
            // stopSampling.
            stopSampling();
        }

    }


    @Override
    public void onFinished() {
        stopSampling();
    }


    @Override
    public void onDataReady() {

        // Trimming happens before counting, so the test sees only the windows that remain; more
        // than 3 full windows starts an async write, and its completion calls onStop here.
        forwarder.trimBefore(lastZeroTs);
        if (forwarder.getWindowCount() > 3) {
            recorder.startWrite(forwarder);
        } else if (stopRequested && !recorder.isEmpty()) {
            recorder.finishFile();
            finishService();
        } else {
            finishService();
        }
    }

    private void finishRecording() {
        if (null != sampler) {
            sampler.flush();
            sampler = null;
        }
        // Deletes any file already written instead of closing it.
        if (!recorder.isEmpty()) {
            recorder.deleteFile();

            finishService();

        } else {
            finishService();
        }
    }

    /**
     * When a sampler exists, this only stops and clears it, and the service keeps running;
     * otherwise the file is closed if a stop was requested, and the service ends.
     */
    private void stopSampling() {
        if (null != sampler) {
            sampler.stop();
            sampler = null;
        } else if (stopRequested && !recorder.isEmpty()) {
            recorder.finishFile();
            finishService();
        } else {
            finishService();
        }
    }


    @Override
    public void onStop() {
        // The logger calls this after each write; the closing brackets are appended only when a
        // stop was requested.
        if (stopRequested) {
            recorder.finishFile();
        }
        finishService();
    }


    private void finishService() {
        running = false;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            // Lets writes already posted finish before the logger thread ends.
            recorder.quit();
        }
        super.onDestroy();
    }
}
