package com.pririvia.co.de.eng.periodic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * TODO(trips)
 */
public class PolicyExecutorService extends IntentService {
    public PolicyExecutorService() {
        super("policy_executor");
    }

    public static void enqueue(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
