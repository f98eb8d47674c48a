/*
 * Same start/stop service pattern as FalseAlarmDetector, but with the "start_upd" and "stop_upd"
 * actions, 15000L given to ActivityUpdateRequester, and no sample list. Start requests updates
 * once per run. Stop hands the pending intent to ActivityClient for removal, cancels it and stops
 * the service.
 */
package com.pririvia.core.act;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class WaDetector extends Service {

	public static final String TAG = WaDetector.class.getCanonicalName();
	private static volatile PowerManager.WakeLock wakeLock = null;

	/**
	 * Lazily creates a non-reference-counted partial wake lock without acquiring it; onDestroy
	 * uses it only to release the lock if it is held.
	 */
	private static synchronized PowerManager.WakeLock acquireWakeLock(final Context context) {

		if (wakeLock == null) {

			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WaDetector.class.getCanonicalName());
			wakeLock.setReferenceCounted(false);

		}

		return wakeLock;
	}

	private ActivityUpdateRequester updater;
	private ActivityClient activityClient;
	private boolean running;

	///////////// ---- Service methods

	@Override
	public void onCreate() {
		super.onCreate();
		updater = new ActivityUpdateRequester(this, 15000L);
		activityClient = new ActivityClient(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent or action stops the service. START_NOT_STICKY keeps the system from
		// restarting it.
		if (intent != null && intent.getAction() != null) {

			if (intent.getAction().equals("com.pririvia.co.act.start_upd")) {

				// Prevents requesting updates twice while running; onDestroy resets the flag.
				if (!running) {
					running = true;
					updater.startUpdates();
				}

			} else if (intent.getAction().equals("com.pririvia.co.act.stop_upd")) {

				// kill updates
				if(updater.getPendingIntent() != null){

					// Removal happens later, once ActivityClient connects, while the intent is
					// cancelled on the next line right away.
					activityClient.stopUpdates(updater.getPendingIntent());
					updater.getPendingIntent().cancel();

				}

				this.stopSelf();

			}

		} else {
			this.stopSelf();
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;

		PowerManager.WakeLock wl = acquireWakeLock(getApplicationContext());
		if (wl.isHeld()) wl.release();

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


}
