/*
 * Gives its subclasses one process-wide partial wake lock, so the device stays awake while they
 * work. startWakeService acquires the lock before starting a service, holdWakeLock takes it when a
 * service runs, and onDestroy releases it.
 */
package com.pririvia.bestdriver.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

public abstract class WakeLockService extends Service {

    /**
     * Only one lock exists. Its tag comes from whichever class created it first.
     */
    private static PowerManager.WakeLock sharedWakeLock = null;
    protected static synchronized PowerManager.WakeLock acquireWakeLock(Context context, String lockTag) {
        if (sharedWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sharedWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockTag);
            // The lock is not reference-counted, so one release frees it no matter how many
            // acquire calls came before, including those from other subclasses.
            sharedWakeLock.setReferenceCounted(false);
        }
        return sharedWakeLock;
    }

    protected void holdWakeLock() {
        PowerManager.WakeLock lock = acquireWakeLock(getApplicationContext(), getClass().getCanonicalName());
        if (!lock.isHeld()) {
            lock.acquire();
        }
    }

    protected static void startWakeService(Context context, Class<? extends WakeLockService> service, Bundle params) {
        Intent intent = new Intent(context, service);
        if (params != null) {
            intent.putExtras(params);
        }
        PowerManager.WakeLock lock = acquireWakeLock(context.getApplicationContext(), service.getCanonicalName());
        lock.acquire();
        context.startService(intent);
    }

    /**
     * call from subclass in case of service override onDestroy
     */
    @Override
    public void onDestroy() {
        // Subclasses that override onDestroy must call this, or the wake lock stays held.
        PowerManager.WakeLock lock = acquireWakeLock(getApplicationContext(), getClass().getCanonicalName());
        if (lock.isHeld()) {
            lock.release();
        }
        super.onDestroy();
    }

}
