/*
 * Keeps the CPU awake while a subclass service runs: acquireWakeLock takes a partial wake lock and
 * onDestroy releases it. The lock is one static instance shared by every subclass in the process.
 */
package com.pririvia.sdk.service;

import android.app.Service;
import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLockService extends Service {

    private static PowerManager.WakeLock wakeLock = null;

    protected synchronized static PowerManager.WakeLock getWakeLock(Context context, String lockName) {
        // Created once and tagged with the first caller's lockName; later names are ignored and
        // get the same lock.
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockName);
            // Not reference-counted, so one release frees it however many acquires came before.
            wakeLock.setReferenceCounted(false);
        }
        return (wakeLock);
    }

    protected void acquireWakeLock() {
        PowerManager.WakeLock lock =
                WakeLockService.getWakeLock(this.getApplicationContext(), this.getClass().getCanonicalName());

        if (!lock.isHeld()) {
            lock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        Context ctx = this.getApplicationContext();
        PowerManager.WakeLock lock =
                WakeLockService.getWakeLock(ctx, this.getClass().getCanonicalName());
        if (lock.isHeld())
            lock.release();

        super.onDestroy();
    }
}
