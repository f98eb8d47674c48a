package com.pririvia.co.common.rese.drvpass.proc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * TODO(trips)
 */
public class PDService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
