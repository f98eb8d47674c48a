package com.pririvia.bestdriver.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

public abstract class WakeLockService extends Service {

    /**
     * One lock is shared by every subclass. It is created once with the first caller's tag, and
     * later tags are ignored.
     */
    private static PowerManager.WakeLock 醒醒 = null;
    protected static synchronized PowerManager.WakeLock acquireWakeLock(Context c, String lockTag) {
        if (醒醒 == null) {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            醒醒 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockTag);
            // The lock is not reference counted, so a single release frees it however often it was
            // acquired. Any subclass's onDestroy therefore releases it for all of them.
            醒醒.setReferenceCounted(false);
        }
        return 醒醒;
    }

    protected void holdWakeLock() {
        PowerManager.WakeLock lock = acquireWakeLock(getApplicationContext(), getClass().getCanonicalName());
        if (!lock.isHeld()) {
            lock.acquire();
        }
    }

    protected static void startWakeService(Context c, Class<? extends WakeLockService> service, Bundle params) {
        Intent localIntent = new Intent(c, service);
        if (params != null) {
            localIntent.putExtras(params);
        }
        PowerManager.WakeLock lock = acquireWakeLock(c.getApplicationContext(), service.getCanonicalName());
        // The lock is acquired before startService, so the device cannot sleep before
        // onStartCommand runs.
        lock.acquire();
        c.startService(localIntent);
    }

    /**
     * call from subclass in case of service override onDestroy
     */
    @Override
    public void onDestroy() {
        PowerManager.WakeLock lock = acquireWakeLock(getApplicationContext(), getClass().getCanonicalName());
        if (lock.isHeld()) {
            lock.release();
        }
        super.onDestroy();
    }

}
