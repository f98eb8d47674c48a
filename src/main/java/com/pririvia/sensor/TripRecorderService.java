package com.pririvia.sensor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Records a trip. TODO(trips): the recording itself.
 */
public class TripRecorderService extends Service {

    private static PowerManager.WakeLock wakeLock;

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

    public static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "drv:trip");
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    /**
     * The trip being recorded, or null.
     */
    public static Object getPendingTrip() {
        return null;
    }

    public static void onBatteryOk(Context context) {
    }

    public static void onBatteryLow(Context context) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
