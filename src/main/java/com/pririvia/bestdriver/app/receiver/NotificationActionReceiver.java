/*
 * Handles the actions fired from the app's notifications: dismissing the trip notification,
 * opening the system Wi-Fi settings, and posting the Wi-Fi reminder. Null intents and empty or
 * unknown actions are ignored.
 */
package com.pririvia.bestdriver.app.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.app.TripNotifier;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.coord.SystemUtils;
import com.pririvia.io.network.NetworkUtils;
import com.drivewayca.R;

public class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("turn_off_trip_notif")) {
                    PreferenceManager.getDefaultSharedPreferences(context);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(77);

                } else if (action.equals("notif_action_wifi")) {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "clicked wifi notification");

                    Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    // NEW_TASK is required because a receiver's context is not an activity.
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(settingsIntent);

                } else if (action.equals("notif_show_wifi")) {
                    // The stored screen Wi-Fi time is set to -1 whether or not the reminder is
                    // shown next.
                    AppHolder.getDriverStore().setScreenWifiTime(-1);

                    // The reminder is posted only when the device is not on Wi-Fi at this moment.
                    if (!NetworkUtils.isWifiConnected(context)) {
                        TripNotifier.showSettingsNotification(context, Settings.ACTION_WIFI_SETTINGS, SystemUtils.getAppLabel(context),
                                context.getResources().getString(R.string.wifi_notification_message), context.getString(R.string.default_settings_notif_title), 123322);
                    }
                }
            }
        }
    }

}
