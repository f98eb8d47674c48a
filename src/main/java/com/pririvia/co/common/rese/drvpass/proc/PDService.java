package com.pririvia.co.common.rese.drvpass.proc;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pririvia.app.AppManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * On "mdds", when the config collects apps info, records which of the watched apps ("fil") run
 * now as one ProcessSnapshot in the store's drive processes.
 */
public class PDService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "mdds".equals(intent.getAction())
                && AppManager.getInstance().getState().getSettings().isCollectionEnabled()) {
            List<String> watched = Arrays.asList(intent.getStringArrayExtra("fil"));
            List<String> running = new ArrayList<String>();
            List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (watched.contains(process.processName)) {
                        running.add(process.processName);
                    }
                }
            }
            AppManager.getInstance().getState().getStore().addDriveProc(new ProcessSnapshot(System.currentTimeMillis(), running.toArray(new String[0])));
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
