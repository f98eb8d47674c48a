/*
 * Schedules and posts mileage snapshot reminders, one notification per saved vehicle, with the
 * timing taken from AppConfig's snapshot mode and value. An exact wake-up alarm sends the
 * "snapshot.do" broadcast back to this receiver. For a logged-in user, the receiver shows the
 * reminders and schedules the next one, so the cycle repeats. The driver store keeps the time each
 * schedule was computed from, and rescheduleSnapshot and getNextSnapshotTime reuse it as the base,
 * using now when it is 0.
 */
package com.pririvia.bestdriver.app.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.pririvia.app.DeviceInfo;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.app.data.VehicleStore;
import com.pririvia.bestdriver.app.data.VehicleStore.VehicleRecord;
import com.pririvia.bestdriver.ui.screen.MainActivity;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.coord.SystemUtils;
import com.drivewayca.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SnapshotNotificationHandler extends BroadcastReceiver {

    public final static String CANONICAL_NAME = SnapshotNotificationHandler.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DeviceInfo.isLoggedIn() && intent != null && !TextUtils.isEmpty(intent.getAction())) {
            if (intent.getAction().equals("snapshot.do"))
                showSnapshotNotifications(context);
        }
    }

    public static void scheduleNextSnapshot(Context context) {
        if (DeviceInfo.isLoggedIn()) {
            long time = System.currentTimeMillis();
            // The base time is the current moment. It is saved after the alarm is set so that
            // later reschedules compute from the same base.
            scheduleAlarm(computeSnapshotTime(time), context);
            AppHolder.getDriverStore().setSnapshotScheduleTime(time);
        }
    }

    public static void rescheduleSnapshot(Context context) {
        if (DeviceInfo.isLoggedIn()) {
            long lastTime = AppHolder.getDriverStore().getSnapshotScheduleTime();
            // Reuses the saved base so repeated reschedules land on the same time; a 0 means none
            // was saved, and now is used instead.
            scheduleAlarm(computeSnapshotTime(lastTime == 0 ? System.currentTimeMillis() : lastTime), context);
        }
    }

    public static void showSnapshotNotifications(Context context) {
        List<VehicleRecord> vehicles = VehicleStore.loadVehicles();
        // With no vehicles, nothing is shown and no next snapshot is scheduled.
        if (!vehicles.isEmpty()) {
            int notificationId = 200;
            for (VehicleRecord record : vehicles) {
                showNotification(context, record.make, String.valueOf(record.year), record.vin, ++notificationId);
            }
            scheduleNextSnapshot(context);
        }

    }

    public static long getNextSnapshotTime() {
        long lastTime = AppHolder.getDriverStore().getSnapshotScheduleTime();
        return computeSnapshotTime(lastTime == 0 ? System.currentTimeMillis() : lastTime);
    }

    public static void notifyForVins(List<String> vins, Context context) {
        List<VehicleRecord> vehicles = VehicleStore.loadVehicles();
        int notificationId = 100;
        // Vins are matched against saved vehicles ignoring case. A vin with no match shows
        // nothing, and a vin matching several vehicles shows one notification for each.
        for (String vin : vins) {
            ++notificationId;
            for (VehicleRecord vehicle : vehicles) {
                if (vehicle.vin.equalsIgnoreCase(vin))
                    showNotification(context, vehicle.make, String.valueOf(vehicle.year), vin, notificationId);
            }
        }

        // An alarm is set only when no schedule base is saved, and this path does not save one.
        if (AppHolder.getDriverStore().getSnapshotScheduleTime() == 0)
            scheduleAlarm(computeSnapshotTime(System.currentTimeMillis()), context);
    }

    private static void showNotification(Context context, String make, String vehicleYear, String vin, int notifId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setTicker(context.getString(R.string.ruc_snapshot_notif_title));

        // Lollipop and later get the small icon, accent color and expandable text; older versions
        // use the custom layout below.
        if (SystemUtils.isAtLeastLollipop()) {
            builder.setSmallIcon(R.drawable.small_notif_icon);
            builder.setColor(context.getResources().getColor(R.color.notif_bg_color));
        } else {
            builder.setSmallIcon(context.getApplicationInfo().icon);
        }

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction("action_open_cap");
        notificationIntent.putExtra("vin", vin);
        // With request code 0 and FLAG_UPDATE_CURRENT, each call rewrites the extras of the one
        // matching PendingIntent, so the vin it opens is the last one passed. FLAG_ONE_SHOT lets
        // it fire once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);

            if (SystemUtils.isAtLeastLollipop()) {
                builder.setContentTitle(context.getString(R.string.ruc_snapshot_notif_title));
                builder.setContentText(String.format(context.getString(R.string.ruc_snapshot_notif_body), vehicleYear, make));
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(String.format(context.getString(R.string.ruc_snapshot_notif_body), vehicleYear, make))
                        .setBigContentTitle(context.getString(R.string.ruc_snapshot_notif_title)));
            } else {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notififcation);
                remoteViews.setTextViewText(R.id.notif_title, SystemUtils.getAppLabel(context));
                remoteViews.setTextViewText(R.id.notif_text, String.format(context.getString(R.string.ruc_snapshot_notif_body), vehicleYear, make));
                remoteViews.setImageViewResource(R.id.notif_icon, context.getApplicationInfo().icon);
                builder.setContent(remoteViews);
                // At high density or below, the title row is hidden, leaving the icon and the body
                // text.
                if (context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH)
                    remoteViews.setViewVisibility(R.id.notif_title, View.GONE);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every call posts under id 543210, which cancelNotification also uses, and a later
            // post replaces the earlier notification with that id.
            notificationManager.notify(543210, builder.build());

            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "ruc notif now:" + System.currentTimeMillis());

            AppHolder.getDriverStore().setSnapshotNotifyTime(System.currentTimeMillis());
        }
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(543210);
    }

    private static void scheduleAlarm(long time, Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.US);
        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "ruc notif sch:" + sdf.format(time));

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and intent are used each time, so a new schedule replaces the
        // pending alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                new Intent("snapshot.do"), 0);

        // Marshmallow and later use setExactAndAllowWhileIdle so the alarm can fire in Doze.
        // KitKat and later use setExact, and older versions use plain set, which was exact before
        // KitKat.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pending);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pending);
        }
    }

    // mode 2: after N days at 07:00; mode 3: after N minutes; otherwise N days before month end at 07:00
    private static long computeSnapshotTime(long lastTime) {
        int mode = AppHolder.getConfig().getMileageSnapshotMode();
        int modeValue = AppHolder.getConfig().getMileageSnapshotValue();
        long time;

        // For example, mode 2 with value 3 and a base of 14:30 on the 3rd gives 07:00 on the 6th;
        // seconds and milliseconds are kept from the base.
        if (mode == 2) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastTime);
            cal.add(Calendar.DAY_OF_YEAR, modeValue);
            cal.set(Calendar.HOUR_OF_DAY, 7);
            cal.set(Calendar.MINUTE, 0);
            time = cal.getTimeInMillis();
        } else if (mode == 3) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastTime);
            cal.add(Calendar.MINUTE, modeValue);
            time = cal.getTimeInMillis();
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastTime);
            // With value 3 and a base of April 10, April's 30 days give 27, which is after the
            // 10th, so the result is April 27 at 07:00.
            int lastDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH) - modeValue;
            if (lastDate > cal.get(Calendar.DAY_OF_MONTH)) {
                cal.set(Calendar.DAY_OF_MONTH, lastDate);
                cal.set(Calendar.HOUR_OF_DAY, 7);
                cal.set(Calendar.MINUTE, 0);
            } else {
                // A base on or after that day moves to the next month: a base of April 28 gives
                // May 28 at 07:00, since May has 31 days.
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH) - modeValue);
                cal.set(Calendar.HOUR_OF_DAY, 7);
                cal.set(Calendar.MINUTE, 0);
            }
            time = cal.getTimeInMillis();
        }
        return time;
    }
}
