/*
 * Checks, once a day and only when a user is logged in, whether GPS and network location are on,
 * whether the mobile data switch is on and whether Wi-Fi is connected. It passes each result to
 * the session's TripDataHandler and then lets it refresh. scheduleDailyCheck sets a repeating
 * alarm that sends a broadcast to this receiver, and onReceive runs the same check.
 */
package com.pririvia.core.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririvia.app.AppManager;
import com.pririvia.app.DeviceInfo;
import com.pririvia.app.TripDataHandler;
import com.pririvia.coord.SystemUtils;
import com.pririvia.io.network.NetworkUtils;

/**
 * The daily check of the device settings that trip recording needs: the location providers,
 * mobile data and Wi-Fi. The app module posts or clears its settings reminders from what it finds
 * (setFlags, setActive, setEnabled) and re-posts a location reminder that is due (refresh).
 */
public class InfoCollector extends BroadcastReceiver {

    /**
     * Sets the daily alarm unless one is pending; force also sets it anew and checks now.
     */
    public static void scheduleDailyCheck(boolean force, Context context) {
        Intent intent = new Intent(context, InfoCollector.class);
        // FLAG_NO_CREATE returns null when no matching broadcast is pending, so a normal call sets
        // the alarm only once; force replaces the pending alarm.
        if (force || PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) == null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The alarm is inexact and wakes the device: the first check comes about a day after
            // now, then about once a day.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
                    PendingIntent.getBroadcast(context, 0, intent, 0));
        }
        if (force) {
            check(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        check(context);
    }

    private static void check(Context context) {
        // Without a logged-in user nothing is read or changed.
        if (!DeviceInfo.isLoggedIn()) {
            return;
        }
        TripDataHandler session = AppManager.getInstance().getState().getSession();
        session.setFlags(SystemUtils.isGpsEnabled(context), SystemUtils.isNetworkLocationEnabled(context), context);
        session.setActive(NetworkUtils.isMobileDataEnabled(context), context);
        session.setEnabled(NetworkUtils.isWifiConnected(context), context);
        // Called last, after the session has been given this check's values.
        session.refresh(context);
    }
}
