/*
 * Acts as the process-wide uncaught-exception handler once install() sets it. On a crash it marks
 * the store, writes a JSON report file named with the device id and time, and passes that file to
 * DeviceInfo.processFile. In every case it then schedules a restart broadcast two seconds later
 * and kills the process.
 */
package com.pririvia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.format.DateFormat;

import com.pririvia.co.de.eng.EventLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import json.map.JsonHelper;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private PendingIntent restartIntent;

    public CrashReporter(Context context) {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;

        Intent intent = new Intent("com.pririvia.dt.AppL");
        intent.putExtra("ex_p_name", context.getPackageName());
        // FLAG_CANCEL_CURRENT cancels any existing matching pending broadcast, so only the intent
        // from the most recently built reporter stays live.
        restartIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static void install(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            // The flag is set first, so it is stored even if building or writing the report fails.
            AppManager.getInstance().getState().getStore().setLastAfterCrash(true);

            String partialFileName = DateFormat.format("yyyy_MM_dd_hh_mm_ss", new java.util.Date()).toString();
            final String fileName = "app_error_" + DeviceInfo.getOrCreateDeviceId() + "_" + partialFileName + ".txt";
            String data = buildReport(exception);
            exception.printStackTrace();
            if (AppManager.getInstance().getState().getStore().writeFile(fileName, data, false)) {
                // The file is handed on only when writeFile reports success.
                DeviceInfo.processFile(fileName, context);
            }
            exception.printStackTrace();
        } finally {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 2000, restartIntent);
            // This runs from finally, so the restart alarm and process kill happen even if
            // reporting threw; the exit status is 2.
            Process.killProcess(Process.myPid());
            System.exit(2);
        }
    }

    private String buildReport(Throwable error) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        error.printStackTrace(printWriter);

        String message = result.toString();
        // Every built report also logs an app_crash event.
        EventLogger.getInstance().reportEvent(EventLogger.EventType.app_crash);
        printWriter.close();

        Map data = new HashMap();
        data.put("phoneData", DeviceInfo.buildParamMap());
        data.put("format_ver", AppManager.getInstance().getState().getSession().getName());
        data.put("date", DateFormat.format("MM-dd-yyyy,kk:mm:ss", new java.util.Date()).toString());
        // The exception message may be null, in which case source has no value.
        data.put("source", error.getMessage());
        data.put("severity", "0");
        data.put("message", message);
        return JsonHelper.toJson(data);
    }
}
