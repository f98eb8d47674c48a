package com.pririvia.feeder;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.pririvia.feeder.buffer.SensorBuffer;
import com.pririvia.feeder.buffer.SensorBuffer.LocationFix;
import com.pririvia.feeder.buffer.SensorBuffer.SensorSample;

public class SensorFeeder {

    public interface FeederListener {
        void onStopped();

        void onLocation(Location location, long ts);

        void onAcceleration(float[] values, long ts);

        void onGyro(float[] values, long ts);
    }

    public static final String TAG = SensorFeeder.class.getCanonicalName();
    private FeederListener listener;
    private SensorBuffer buffer;
    private Handler handler;
    private long firstFixTime;
    private long timeOffset;
    private long firstSampleTs;
    private long period = 1000;

    private Runnable accelRunnable = new Runnable() {
        @Override
        public void run() {
            if (!buffer.hasMoreLocation()) return;
            if (!buffer.hasMoreAccel()) return;
            handler.postDelayed(this, period / 2);
        }
    };
    private Runnable gyroRunnable = new Runnable() {
        @Override
        public void run() {
            if (!buffer.hasMoreLocation()) return;
            if (!buffer.hasMoreGyro()) return;
            handler.postDelayed(this, period / 2);
        }
    };

    private long locationTs = 0;
    private long accelLastTs = 0;
    private long gyroLastTs = 0;
    
    /**
     * A null listener makes this a no-op. A non-positive period falls back to 1000 for the
     * repeats, but the first poll still waits the raw value.
     */
    public void start(FeederListener listener, long pollPeriod, long timeOffset) {
        if (listener == null) return;
        this.period = pollPeriod > 0 ? pollPeriod : 1000;

        this.listener = listener;
        this.buffer = new SensorBuffer();
        this.timeOffset = timeOffset;

        HandlerThread thread = new HandlerThread("feeder", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());

        // Polling repeats every period until pollFixes reports that no fixes remain.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pollFixes())
                    handler.postDelayed(this, period);
            }
        }, pollPeriod);
    }

    /**
     * Replays one recorded fix after sending gyro and acceleration samples up to its start offset.
     * Once fixes run out it calls onStopped and returns false, which ends the polling.
     */
    private boolean pollFixes() {
        if (!buffer.hasMoreLocation()) {
            listener.onStopped();
            return false;
        }
        LocationFix fix = buffer.nextLocation();
        // A firstFixTime of 0 means no fix has been replayed yet. The earlier of the first fix's
        // two timestamps becomes the zero point.
        if (firstFixTime == 0) {
            firstFixTime = System.currentTimeMillis();
            firstSampleTs = Math.min(fix.startTimestamp, fix.timestamp);
        }
        Location location = new Location("f");
        location.setLatitude(fix.latLng[0]);
        location.setLongitude(fix.latLng[1]);
        location.setAltitude(fix.altitude);
        location.setSpeed(fix.speed);
        location.setBearing(-1);
        location.setAccuracy(fix.accuracy);

        // Shifts recorded time onto the wall clock. For example, a zero point of 1000, a fix
        // timestamp of 1200 and a first poll at 50000 give 50200.
        long ts = firstFixTime + (fix.timestamp - firstSampleTs);
        location.setTime(ts);

        locationTs = fix.startTimestamp - firstSampleTs;

        boolean hasMore = buffer.hasMoreGyro();
        while ((locationTs > 0) && (locationTs > 0) && hasMore) {
            // send gyro samples up to the location time
            SensorSample sample = buffer.nextGyro();
            if (gyroLastTs == 0) gyroLastTs = firstSampleTs;
            long timeDiff = sample.timestamp - gyroLastTs;
            if (timeDiff > 0) {
                // The offset is scaled by 1,000,000, so 5 becomes 5,000,000.
                listener.onGyro(sample.values, (sample.timestamp - gyroLastTs) * 1000 * 1000);
            }
            hasMore = buffer.hasMoreGyro();
            // Stops once a sample's offset reaches the fix's start offset.
            if ((locationTs <= 0) || (locationTs <= sample.timestamp - gyroLastTs)) {
                break;
            }
        }

        hasMore = buffer.hasMoreAccel();
        while ((locationTs > 0) && (locationTs > 0) && hasMore) {
            // send accelerations
            SensorSample sample = buffer.nextAccel();
            if (accelLastTs == 0) accelLastTs = firstSampleTs;
            long timeDiff = sample.timestamp - accelLastTs;
            if (timeDiff > 0) {
                listener.onAcceleration(sample.values, (sample.timestamp - accelLastTs) * 1000 * 1000);
            }
            hasMore = buffer.hasMoreAccel();
            if ((locationTs <= 0) || (locationTs <= sample.timestamp - accelLastTs)) {
                break;
            }
        }

        listener.onLocation(location, locationTs);
        return true;
    }

    /**
     * Quitting the looper drops any pending polls. buffer is cleared only if start ran.
     */
    public void stop() {
        if (handler != null) {
            handler.getLooper().quit();
            buffer = null;
        }
    }
}
