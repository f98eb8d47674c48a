/*
 * Handles the trip-recording service's callbacks for the driving app. After each trip it enriches
 * the TripSummary, saves it, and posts a scored last-trip notification. It also posts and cancels
 * status notifications under fixed ids: 77 for the trip, 78 for low battery, 79 for a new version,
 * and 123321 and 123323 for location and mobile-data settings. It keeps a daily Wi-Fi reminder
 * alarm whose time is mirrored in the DriverStore, and answers the service's config, identity and
 * remote-command queries. State carried between calls lives only in the DriverStore from AppHolder
 * and in posted notifications and alarms. Several notification paths do nothing in SDK mode.
 */
package com.pririvia.bestdriver.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.pririvia.app.AppManager;
import com.pririvia.app.TripDataHandler;
import com.pririvia.bestdriver.app.enrollment.RucEnrollmentCommand;
import com.pririvia.bestdriver.app.data.TripSummary;
import com.pririvia.bestdriver.app.receiver.SnapshotNotificationHandler;
import com.pririvia.bestdriver.storage.DriverStore;
import com.pririvia.bestdriver.ui.screen.MainActivity;
import com.pririvia.bestdriver.ui.screen.SplashScreen;
import com.pririvia.coord.PermissionManager;
import com.pririvia.coord.SystemUtils;
import com.pririvia.core.common.GeocodingService;
import com.pririvia.co.common.remote.RemoteCommand;
import com.pririvia.co.common.remote.RemoteCommandsExecutorService;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.sdk.SdkConfig;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;
import com.drivewayca.R;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no instance fields. Each callback reads and writes what it needs through
 * AppHolder.getDriverStore() or the system services, so calls can arrive in any order without
 * setup.
 */
public class TripNotifier implements TripDataHandler {

    public final static String CLASS_NAME = TripNotifier.class.getCanonicalName();

    /**
     * Delegates to newTrip, so the trips this handler creates are TripSummary objects; recordTrip
     * depends on that when it casts.
     */
    @Override
    public BaseTripData createTripData(final long startTime, final long endTime,
                                       final double distance, final DrvLocation location,
                                       final int tripType) {
        return newTrip(startTime, endTime, distance, location, tripType);
    }

    /**
     * The cast needs trip to be a TripSummary, as createTripData makes it. Any other BaseTripData
     * subtype throws ClassCastException here, before anything is saved.
     */
    @Override
    public void recordTrip(final Map serviceExtras, final BaseTripData trip, final Context context,
                           final int eventCount, final int normalEventsCount, final String vehicleSpeedJson) {
        addTripSummary(serviceExtras, (TripSummary) trip, context,
                eventCount, normalEventsCount, vehicleSpeedJson);
    }

    /**
     * Runs the per-trip pipeline in order: build tips, geocode, fill the caller's summary texts,
     * save, record the last-trip time, then notify. serviceExtras is changed in place, so the
     * caller sees the added texts.
     */
    public void addTripSummary(final Map serviceExtras, final TripSummary tripData,
                               final Context context, final int eventCount,
                               final int normalEventsCount, final String vehicleSpeedJson) {
        // Tips must exist before the "Summary" block reads getTips() below, so this call stays
        // first.
        tripData.buildTips(context, eventCount, normalEventsCount);

        tripData.geocodeLocations(context);

        // The "Summary" value must itself be a Map, or the cast throws. It gains a "tripTexts"
        // entry holding the driving-style text and the first safety tip.
        if (serviceExtras.containsKey("Summary")) {
            Map summary = (Map) serviceExtras.get("Summary");

            Map<String, String> tripTexts = new HashMap<String, String>();

            tripTexts.put("drivingStyle", tripData.describeDrivingStyle());

            // When there are no tips (null or an empty array), both tip keys are still written as
            // empty strings. tripTexts therefore always carries the same three keys.
            if (tripData.getTips() != null && tripData.getTips().length > 0) {
                tripTexts.put("safetyTipTitle", tripData.getTips()[0].getTitle());
                tripTexts.put("safetyTip", tripData.getTips()[0].getTip());
            } else {
                tripTexts.put("safetyTipTitle", "");
                tripTexts.put("safetyTip", "");
            }

            summary.put("tripTexts", tripTexts);
        }

        // The trip is stored before the last-trip time and the notification, so an exception in
        // the later steps does not lose the saved trip.
        DriverStore driverStore = AppHolder.getDriverStore();
        driverStore.saveTrip(tripData, false);

        // The reference time recorded here is the same value saveReminders matches against each
        // Reminder's timestamp.
        AppHolder.getDriverStore().setLastTripTime(tripData.getReferenceTime());

        // Posts notification 77 with the score-based text. onSummaryReady runs afterwards and has
        // an empty body.
        showLastTripNotification(tripData, context);

        onSummaryReady(context);

    }

    /**
     * Plain factory with no extra processing. Public so other code can build a TripSummary the
     * same way createTripData does.
     */
    public TripSummary newTrip(long startTime, long endTime, double distance, DrvLocation location,
                               int tripType) {
        return new TripSummary(startTime, endTime, distance, location, tripType);
    }

    @Override
    public int getIconId() {
        return R.drawable.small_notif_icon;
    }

    /**
     * No work is needed when the service starts.
     */
    @Override
    public void onStart(final Context context) {

    }

    /**
     * Posts the low-battery notice only when the config enables it. The "#x#" placeholder is
     * replaced with the min_working_bat_level integer resource; if that resource is 15, "#x#"
     * becomes "15".
     */
    @Override
    public void onStop(final Context context) {
        if (AppHolder.getConfig().isShowBatteryLowNotifications()) {
            String text = context.getString(R.string.low_battery_notif_title);
            String message = context.getString(R.string.low_battery_notif_message).replace("#x#", "" + context.getResources().getInteger(R.integer.min_working_bat_level));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setWhen(System.currentTimeMillis())
                    .setTicker(text);
            builder.setAutoCancel(true);

            // Lollipop and later use the standard title, text, accent color and big-text style.
            // Older versions get a custom RemoteViews layout with the app label, the message and
            // the app icon.
            if (SystemUtils.isAtLeastLollipop()) {
                builder.setSmallIcon(R.drawable.small_notif_icon);
                builder.setContentTitle(text);
                builder.setContentText(message);
                builder.setColor(context.getResources().getColor(R.color.notif_bg_color));
                // Use a new "BigText Style - Big Picture Style" notification layout
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message)
                        .setBigContentTitle(text)
                );
            } else {
                builder.setSmallIcon(R.drawable.icon);
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notififcation);
                remoteViews.setTextViewText(R.id.notif_title, SystemUtils.getAppLabel(context));
                remoteViews.setTextViewText(R.id.notif_text, message);
                remoteViews.setImageViewResource(R.id.notif_icon, context.getApplicationInfo().icon);
                builder.setContent(remoteViews);
                // On screens at or below hdpi density, the title view of the custom layout is
                // hidden, leaving only the message and icon.
                if (context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH) {
                    remoteViews.setViewVisibility(R.id.notif_title, View.GONE);
                }
            }

            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under 78, the id onPause cancels once the battery is OK again.
            nm.notify(78, builder.build());
        }

    }

    /**
     * Removes notification 78 unconditionally, with no SDK-mode check, whether or not onStop
     * posted it.
     */
    @Override
    public void onPause(final Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(78);
    }

    /**
     * A stored Wi-Fi time above 0 means scheduleAlarm ran last, because cancelAlarm writes -1. On
     * Wi-Fi the alarm is dropped. Otherwise it is re-armed for the next reminder time, replacing
     * the pending alarm because the PendingIntent matches.
     */
    @Override
    public void onResume(Context context) {
        long alarmTime = AppHolder.getDriverStore().getScreenWifiTime();

        if (alarmTime > 0) {
            if (NetworkUtils.isWifiConnected(context)) {
                cancelAlarm(context);
            } else {
                scheduleAlarm(nextReminderTime(), context);
            }
        }
    }

    /**
     * Hands pending geocoding work to GeocodingService when the handler is released.
     */
    @Override
    public void release(Context context) {
        GeocodingService.retrievePending(context);
    }

    /**
     * Empty hook, called last in addTripSummary.
     */
    private void onSummaryReady(Context context) {
    }

    @Override
    public void refresh(Context context) {
        // A stored time of 0 means no location reminder is pending. The body acts only when the
        // time is nonzero and has already been reached.
        long alarmTime = AppHolder.getDriverStore().getScreenLastDeviceTime();

        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.US);
        String text;

        if (alarmTime != 0 && alarmTime <= System.currentTimeMillis()) {
            LocationManager locationManager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            // If either provider check throws, its flag stays false. The failure is then treated
            // like a disabled provider, and the reminder is shown.
            boolean gpsEnabled = false, networkEnabled = false;
            text = null;

            if (locationManager != null) {
                try {
                    gpsEnabled = locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {
                }
                try {
                    networkEnabled = locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ex) {
                }

                //driver has set the location, so don't show a notification
                if (gpsEnabled == true && networkEnabled == true) {
                    // With both providers on, notification 123321 is cleared and the stored time
                    // is set to 0. Later refresh calls then do nothing until setFlags stores a new
                    // time.
                    if (!SdkConfig.getInstance().isSdkMode())
                        ((NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(123321);
                    //reset the flag in storage to 0
                    AppHolder.getDriverStore().setScLastDeviceTime(0);
                } else {
                    // KITKAT and later get the "_l" text variant; older versions get "_pre_l".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        text = context.getString(R.string.location_notif_text_l);
                    else
                        text = context.getString(R.string.location_notif_text_pre_l);
                }

                // Reposts 123321 and pushes the stored time to the next schedule time. A later
                // refresh after that time reposts again while a provider is still off.
                if (text != null) {
                    showSettingsNotification(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS, SystemUtils.getAppLabel(context), text, context.getString(R.string.default_settings_notif_title), 123321);
                    alarmTime = SystemUtils.getNextScheduleTime();
                    AppHolder.getDriverStore().setScLastDeviceTime(alarmTime);
                }
            }
        }
    }

    @Override
    public void saveReminders(List reminders, Context caller) {
        // Null or empty input returns at once. Otherwise every element must be a Reminder, or the
        // cast in the loop throws.
        if (reminders == null || reminders.isEmpty()) {
            return;
        }
        boolean foundTrip;
        // All stored trips are loaded once and scanned again for each reminder. Null entries in
        // the stored list are skipped.
        List<TripSummary> allTrips = (List<TripSummary>) AppHolder.getDriverStore().getTrips(TripSummary.class);

        for (Reminder reminder : (List<Reminder>) reminders) {
            foundTrip = false;
            // There is no break: every stored trip whose reference time equals the reminder's
            // timestamp is updated, not only the first.
            for (TripSummary trip : allTrips) {
                if (trip == null) {
                    continue;
                }
                if (trip.getReferenceTime() == reminder.timestamp) {
                    // A flagged trip keeps its role but still counts as found, so the "not found"
                    // message is not logged for it.
                    if (trip.isFlagged()) {
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,
                                "trip with start " + reminder.timestamp + " marked by user");
                        foundTrip = true;
                        continue;
                    }
                    // The role is taken from the reminder's trip type, and the change is logged.
                    // The trip is then saved with true, unlike the false used for new trips in
                    // addTripSummary.
                    trip.setRoleFromCode(reminder.tripType);
                    CharSequence date = DateFormat.format("HH:mm:ss dd-MM-yyyy", trip.getStartTime());
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,
                            "Trip date : " + date + " ; duration : " + trip.getDuration()
                                    + " ; distance : " + trip.getDistanceMiles()
                                    + " ||| Trip type Changed to " + reminder.tripType);
                    AppHolder.getDriverStore().saveTrip(trip, true);
                    foundTrip = true;
                }
            }
            // Logged only when no stored trip had the reminder's timestamp.
            if (!foundTrip) {
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "trip with start " + reminder.timestamp + " not found");
            }
        }
    }

    @Override
    public void sync(Context context) {

    }

    /**
     * Acts only outside SDK mode and only when the notification service is available. The
     * mobile-data notice 123323 is cleared once data is on. The snapshot is rescheduled whatever
     * the data state.
     */
    @Override
    public void flush(Context context) {

        if (!SdkConfig.getInstance().isSdkMode()) {
            NotificationManager notifManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);


            if (notifManager != null) {

                if (NetworkUtils.isMobileDataEnabled(context)) {
                    notifManager.cancel(123323);
                }

                SnapshotNotificationHandler.rescheduleSnapshot(context);
            }
        }
    }

    @Override
    public void processFile(String targetVersion, Context context) {
        // The target version is stored before the notice is posted. Posting again under id 79
        // replaces any earlier update notice.
        AppHolder.getDriverStore().setAvailableUpdateVersion(targetVersion);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setContentText(context.getString(R.string.new_version_notification_message))
                .setContentTitle(context.getString(R.string.new_version_notification_title))
                .setTicker(context.getString(R.string.new_version_notification_title));

        if (SystemUtils.isAtLeastLollipop()) {
            builder.setSmallIcon(R.drawable.small_notif_icon);
            builder.setColor(context.getResources().getColor(R.color.notif_bg_color));
        } else
            builder.setSmallIcon(R.drawable.icon);

        Intent notificationIntent = new Intent(context.getApplicationContext(),
                MainActivity.class);
        notificationIntent.setAction("action_new_ver");
        // The tap opens MainActivity with action "action_new_ver" and the extra
        // "extra_up_not_fired" set to true.
        notificationIntent.putExtra("extra_up_not_fired", true);

        // Request code 0 with flags 0 means a PendingIntent equal to an existing one is returned
        // as it is. Its extras are not refreshed, which makes no difference here because the extra
        // is always true.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, notificationIntent, 0);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(79, builder.build());
    }


    /**
     * Enabling clears notification 123322 and the Wi-Fi alarm, and cancelAlarm resets the stored
     * time to -1. Disabling arms the alarm for the next reminder time.
     */
    @Override
    public void setEnabled(boolean enabled, Context context) {
        if (enabled == true) {
            cancelNotification(123322, context);
            cancelAlarm(context);
        } else
            scheduleAlarm(nextReminderTime(), context);
    }

    /**
     * The location notice 123321 is shown when either flag is false and cleared when both are
     * true.
     */
    @Override
    public void setFlags(boolean gpsFlag, boolean bgDataFlag, Context context) {
        String text = null;

        if (bgDataFlag == false || gpsFlag == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                text = context.getString(R.string.location_notif_text_l);
            } else {
                text = context.getString(R.string.location_notif_text_pre_l);
            }
        } else {
            cancelNotification(123321, context);
        }

        if (text != null) {
            showSettingsNotification(context,
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS, SystemUtils.getAppLabel(context), text,
                    context.getString(R.string.default_settings_notif_title), 123321);
            // Worked cases for the stored time: a value of 0, or one only 2 minutes ahead, is
            // replaced by getNextScheduleTime(); a value 10 minutes ahead is kept. refresh later
            // acts on whichever value remains.
            long alarmTime = AppHolder.getDriverStore().getScreenLastDeviceTime();
            //If Alarm Time = 0, the notification is fired for the first time
            //If Alarm Time < CurrentTime + 5 minutes, the time of the notification is shifted
            if (alarmTime == 0 || alarmTime < (System.currentTimeMillis() + (5 * 60 * 1000))) {
                alarmTime = SystemUtils.getNextScheduleTime();
                AppHolder.getDriverStore().setScLastDeviceTime(alarmTime);
            }
        }
    }

    /**
     * When inactive, notice 123323 is posted with the data-roaming settings action. On Lollipop
     * and later, showSettingsNotification turns that action into the app's own launch intent.
     */
    @Override
    public void setActive(boolean active, Context context) {
        if (active) {
            cancelNotification(123323, context);
        } else if (SystemUtils.isAtLeastLollipop()) {
            showSettingsNotification(context, Settings.ACTION_DATA_ROAMING_SETTINGS,
                    SystemUtils.getAppLabel(context),
                    context.getString(R.string.mobile_data_notif_text_l),
                    context.getString(R.string.default_settings_notif_title), 123323);
        } else {
            showSettingsNotification(context, Settings.ACTION_DATA_ROAMING_SETTINGS,
                    SystemUtils.getAppLabel(context),
                    context.getString(R.string.mobile_data_notif_text_pre_l),
                    context.getString(R.string.default_settings_notif_title), 123323);
        }
    }

    @Override
    public void applyConfig(JSONObject config) {
        // Only an "enroll" value equal to "1" queues an enrollment command, serialised to JSON and
        // run with the AppManager context. A missing key, any other value, or a JSONException is
        // ignored.
        if (config.has("enroll")) {
            try {
                if (config.getString("enroll").equals("1")) {
                    RemoteCommandsExecutorService.enqueueCommand(
                            AppManager.getInstance().getContext(),
                            new RucEnrollmentCommand(126)
                                    .toJson());

                }
            } catch (JSONException e) {
                // do nothing
            }
        }

    }

    /**
     * Returns null rather than an empty array, so callers must handle null.
     */
    @Override
    public PermissionManager.PermissionEntry[] getPermissions() {
        return null;
    }

    /**
     * Does nothing in SDK mode, matching showSettingsNotification, which posts nothing there.
     */
    private void cancelNotification(int id, Context context) {
        if (!SdkConfig.getInstance().isSdkMode()) {
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(id);
        }
    }

    /**
     * Posts a settings notice under notifId, replacing any notice already shown with that id. What
     * a tap does depends on settingsAction. In SDK mode nothing is built or posted.
     */
    public static void showSettingsNotification(Context context, String settingsAction,
                                                String title, String text, String ticker, int notifId) {
        if (!SdkConfig.getInstance().isSdkMode()) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setWhen(System.currentTimeMillis())
                    .setTicker(ticker);

            if (SystemUtils.isAtLeastLollipop()) {
                builder.setSmallIcon(R.drawable.small_notif_icon);
                builder.setColor(context.getResources().getColor(R.color.notif_bg_color));
            } else
                builder.setSmallIcon(context.getApplicationInfo().icon);

            PendingIntent contentIntent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (settingsAction.equals(Settings.ACTION_DATA_ROAMING_SETTINGS)) {
                    Intent navigationIntent = new Intent(settingsAction);
                    navigationIntent.setComponent(new ComponentName("com.android.phone",
                            "com.android.phone.Settings"));
                    contentIntent = PendingIntent.getActivity(context,
                            0, navigationIntent, PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_ONE_SHOT);
                }
            }
            // The Wi-Fi action does not open an activity; tapping sends the "notif_action_wifi"
            // broadcast instead. Every other action opens an activity for that action.
            if (settingsAction.equals(Settings.ACTION_WIFI_SETTINGS)) {
                contentIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent("notif_action_wifi"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            } else {
                Intent navigationIntent = new Intent(settingsAction);
                // On Lollipop and later, the data-roaming action is swapped for this app's launch
                // intent. If the package has no launch entry, an empty Intent is used.
                if (SystemUtils.isAtLeastLollipop()
                        && settingsAction.equals(Settings.ACTION_DATA_ROAMING_SETTINGS)) {
                    navigationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (navigationIntent == null)
                        navigationIntent = new Intent();
                }
                // FLAG_ONE_SHOT lets the intent fire once. FLAG_UPDATE_CURRENT refreshes a
                // matching PendingIntent that already exists, because every notice here uses
                // request code 0.
                contentIntent = PendingIntent.getActivity(context,
                        0, navigationIntent, PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_ONE_SHOT);
            }

            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);

                // On Lollipop and later, the title and text parameters are shown. The pre-Lollipop
                // layout shows the app label in place of title, and hides it on hdpi or lower
                // screens.
                if (SystemUtils.isAtLeastLollipop()) {
                    builder.setContentTitle(title);
                    builder.setContentText(text);
                    // Use a new "BigText Style - Big Picture Style" notification layout
                    builder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(text)
                            .setBigContentTitle(title)
                    );
                } else {
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                            R.layout.custom_notififcation);
                    remoteViews.setTextViewText(R.id.notif_title, SystemUtils.getAppLabel(context));
                    remoteViews.setTextViewText(R.id.notif_text, text);
                    remoteViews.setImageViewResource(R.id.notif_icon, context.getApplicationInfo().icon);
                    builder.setContent(remoteViews);
                    if (context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH)
                        remoteViews.setViewVisibility(R.id.notif_title, View.GONE);
                }

                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(notifId, builder.build());
            }
        }
    }

    /**
     * Builds, without posting, the ongoing notification the caller shows while a trip is recorded.
     * The placeholder small icon is replaced on both branches below.
     */
    @Override
    public Notification buildNotification(final Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_placeholder)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(context.getText(R.string.foreground_notif_trip_text))
                .setWhen(System.currentTimeMillis());

        if (SystemUtils.isAtLeastLollipop()) {
            builder.setSmallIcon(R.drawable.small_notif_icon);
            builder.setColor(context.getResources().getColor(R.color.notif_bg_color));
        } else {
            builder.setSmallIcon(context.getApplicationInfo().icon);
        }

        // FLAG_CANCEL_CURRENT cancels any matching PendingIntent before creating a new one, so
        // copies handed out earlier stop working.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent(context.getApplicationContext(),
                        SplashScreen.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(contentIntent);
        // VISIBILITY_PRIVATE keeps the content text off a secure lock screen.
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);

        Notification notification = builder.build();

        // Set the Notification as class "ongoing event" so that the user cannot dismiss it
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;

        return notification;
    }

    @Override
    public RemoteCommand createRemoteRequest(int logSource, Gson gson, String response) {
        // Only log source 201 is parsed, into a RucEnrollmentCommand with the given Gson. Every
        // other source returns null.
        switch (logSource) {
            case 201:
                return gson
                        .fromJson(response, RucEnrollmentCommand.class);
            default:
                break;
        }
        return null;
    }

    @Override
    public void reset(Context context) {
    }


    /**
     * Weights cornering, braking and acceleration as 0.2/0.4/0.4, or 0.1/0.45/0.45 when cornering
     * is exactly 100, and truncates the sum to an int. Example: 80, 70, 90 gives 16 + 28 + 36 =
     * 80, and all 20s gives 20, raised to 30.
     */
    private int computeTripScore(int cornering, int braking, int acceleration, int events) {
        int MAX_SCORE_WITH_EVENTS = 90;
        int ABSOLUTE_MIN_SCORE = 30;
        int ABSOLUTE_MAX_SCORE = 100;

        float cornerWeight = 0.2f, brakeWeight = 0.4f, accWeight = 0.4f;

        if (cornering == 100) {
            brakeWeight = 0.45f;
            accWeight = 0.45f;
            cornerWeight = 0.1f;
        }

        int score = (int) (cornering * cornerWeight + (brakeWeight * braking + accWeight * acceleration));

        try {
            // The floor of 30 applies first, then the cap. Example: 95, 95, 95 gives 95, cut to 90
            // when events exist and kept at 95 otherwise.
            score = Math.max(ABSOLUTE_MIN_SCORE, score);
            // trips with events are capped below the maximum score
            if (events > 0)
                score = Math.min(MAX_SCORE_WITH_EVENTS, score);
            else
                score = Math.min(ABSOLUTE_MAX_SCORE, score);
        } catch (Exception e) {
        }

        return score;
    }

    private void showLastTripNotification(BaseTripData tripData, Context context) {
        String title = context.getString(R.string.last_trip_notif_title);
        String text;

        // Counts events over every type; a null list for a type adds nothing. Any nonzero count
        // caps the score at 90.
        int normalEventsCount = 0;
        Iterator<Integer> eventTypes = tripData.getEventsByType().keySet().iterator();
        Integer eventType;
        while (eventTypes.hasNext()) {
            eventType = eventTypes.next();
            if (tripData.getEventsByType().get(eventType) != null) {
                normalEventsCount = normalEventsCount + tripData.getEventsByType().get(eventType).size();
            }
        }

        // The scores array is indexed by ScoreIndices ordinals, so its order must follow that
        // enum.
        int tripScore = computeTripScore(tripData.getScores()[BaseTripData.ScoreIndices.cornering.ordinal()],
                tripData.getScores()[BaseTripData.ScoreIndices.braking.ordinal()],
                tripData.getScores()[BaseTripData.ScoreIndices.acceleration.ordinal()],
                normalEventsCount);

        // Text choice by score: 80 or more uses text1, 65 to 79 uses text2, and below 65 uses
        // text3. For example, 80 gives text1 and 64 gives text3. The format gets
        // tripData.getTotal().
        text = String.format(context.getString((tripScore >= 80) ? R.string.last_trip_notif_text1 : (tripScore >= 65) ? R.string.last_trip_notif_text2 : R.string.last_trip_notif_text3), tripData.getTotal());
        showNotification(title, text, tripData.getReferenceTime(), context);
    }

    public void showNotification(String title, String text, long tripId, Context context) {
        // In SDK mode no trip notification is posted, as for the other notices.
        if (SdkConfig.getInstance().isSdkMode())
            return;
        // Each trip reposts id 77, replacing the previous trip's notification. Tapping it opens
        // SplashScreen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);

        if (SystemUtils.isAtLeastLollipop()) {
            builder.setSmallIcon(R.drawable.small_notif_icon);
            builder.setColor(context.getResources().getColor(R.color.notif_bg_color));
        } else
            builder.setSmallIcon(context.getApplicationInfo().icon);

        builder.setContentIntent(PendingIntent.getActivity(context, 0,
                new Intent(context.getApplicationContext(), SplashScreen.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // NotificationActionReceiver cancels 77 on this action.
        builder.addAction(0, context.getString(R.string.turn_off_trip_notif), PendingIntent.getBroadcast(context, 0,
                new Intent("turn_off_trip_notif"), PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(77, builder.build());
    }

    /**
     * Returns the next epoch time at which the configured "H:M" reminder falls, with 16:00 as the
     * default.
     */
    private long nextReminderTime() {
        int hours = 16, minutes = 0;

        String reminderTime = AppHolder.getConfig().getWifiNotificationTargetTime();
        String[] split = reminderTime.split(":");
        // Text without a colon keeps 16:00. Negative or non-numeric parts also keep it, and the
        // NumberFormatException is only printed.
        if (split.length > 1) {
            try {
                int parsedHours = Integer.parseInt(split[0]);
                int parsedMinutes = Integer.parseInt(split[1]);
                if (parsedHours >= 0 && parsedMinutes >= 0) {
                    // Out-of-range values wrap: "25:70" becomes 01:10. "7:30" is used as 07:30.
                    hours = parsedHours % 24;
                    minutes = parsedMinutes % 60;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, 0);

        // A time already passed today moves forward a day at a time. Example: with "7:30" at
        // 09:00, the result is 07:30 tomorrow.
        while (cal.getTimeInMillis() < System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        return cal.getTimeInMillis();
    }

    /**
     * Arms the "notif_show_wifi" broadcast, carrying the package name, and stores the time.
     * Request code 0 with flags 0 reuses the same PendingIntent, so AlarmManager replaces any
     * earlier alarm for it.
     */
    private void scheduleAlarm(long time, Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent("notif_show_wifi");
        notificationIntent.putExtra("ex_p_name", context.getPackageName());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);


        // The exact API is picked by version: setExactAndAllowWhileIdle from M, setExact from
        // KITKAT, and plain set before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wakes up the device in Doze Mode
            manager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Wakes up the device in Idle Mode
            manager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }

        AppHolder.getDriverStore().setScreenWifiTime(time);
    }

    private void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // -1 is written before the lookup, so onResume treats the alarm as gone even when no
        // PendingIntent is found.
        AppHolder.getDriverStore().setScreenWifiTime(-1);
        Intent intent = new Intent("notif_show_wifi");
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Extras are ignored
        // when intents are matched, so this intent, without the package-name extra, still finds
        // the one scheduleAlarm made.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Fixed answers follow: always ready, mode 0, name "4", and priority 7.
     */
    @Override
    public boolean isReady(Context context) {
        return true;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public String getName() {
        return 4 + "";
    }

    /**
     * The title comes from the gcm_sender_id string resource.
     */
    @Override
    public String getTitle(Context context) {
        return context.getResources().getString(R.string.gcm_sender_id);
    }

    /**
     * getLabel and getTag return null, so callers must handle null.
     */
    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public int getPriority() {
        return 7;
    }

    /**
     * Returns null unless the stored driver GUID is non-empty. Otherwise it returns the GUID, the
     * carrier id, and the package name under "bundle".
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {

            if (!TextUtils.isEmpty(AppHolder.getDriverStore().getDriverGuid())) {
                json = new JSONObject();
                json.put("driverGUID", AppHolder.getDriverStore().getDriverGuid());
                json.put("carrierID", AppHolder.getDriverStore().getCarrierId());
                json.put("bundle", AppManager.getInstance().getContext().getPackageName());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public String getTag() {
        return null;
    }

    /**
     * Entries passed here are ignored.
     */
    @Override
    public void logEntry(String varName, String value, Context context) {
    }
}
