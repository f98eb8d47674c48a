package com.pririvia.co.de.eng.periodic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the cycle of the policy in "policy_extra" on the main thread, where its location
 * callbacks and timeouts arrive; the policy stops the service when the cycle ends.
 */
public class PolicyExecutorService extends Service {

    public static void enqueue(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PeriodicOperationsPolicy policy = intent == null ? null : intent.getParcelableExtra("policy_extra");
        if (policy == null) {
            stopSelf();
        } else {
            policy.setService(this);
            policy.runCycle();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
