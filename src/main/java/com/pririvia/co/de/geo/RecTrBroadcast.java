/*
 * Receives geofence transition broadcasts and, only when DrivewaySDKInterpreter reports it is
 * initialized, syncs permissions, reports a launch and hands the same intent to RecTrIntentService
 * under a wake lock.
 */
package com.pririvia.co.de.geo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pririvia.coord.PermissionManager;
import com.pririvia.coord.SystemUtils;
import com.pririvia.sdk.DrivewaySDKInterpreter;

public class RecTrBroadcast extends WakefulBroadcastReceiver {

    public static final String CANONICAL_NAME = RecTrBroadcast.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent inboundIntent) {
        if (DrivewaySDKInterpreter.isInitialized()) {
            PermissionManager.syncPermissionMask(context);
            ComponentName component = new ComponentName(context.getPackageName(), RecTrIntentService.class.getName());
            SystemUtils.reportAppLaunch(21);
            // RecTrIntentService releases this wake lock through completeWakefulIntent; when
            // uninitialized, nothing is started.
            startWakefulService(context, inboundIntent.setComponent(component));
            setResultCode(Activity.RESULT_OK);
        }
    }
}
