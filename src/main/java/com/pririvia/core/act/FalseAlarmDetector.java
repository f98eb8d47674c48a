/*
 * Started service that runs activity recognition updates on demand. start and stop send intents
 * with their own actions. The start action, once per run, resets the sample list and has
 * ActivityUpdateRequester start updates. The stop action passes the requester's pending intent to
 * ActivityClient for removal, cancels it, clears the samples and stops the service. onDestroy
 * resets the running flag and releases the wake lock if it is held.
 */
package com.pririvia.core.act;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FalseAlarmDetector extends Service {

	public static final String TAG = FalseAlarmDetector.class.getCanonicalName();
	private static volatile PowerManager.WakeLock wakeLock = null;

	private static List<ActivityTracker.ActivitySample> samples = Collections.synchronizedList(new ArrayList<ActivityTracker.ActivitySample>());

	/**
	 * Both helpers go through startService; stopping is an action handled in onStartCommand, not a
	 * stopService call.
	 */
	public static void start(Context ctx){
		Intent startUpdates = new Intent(ctx, FalseAlarmDetector.class);
		startUpdates.setAction("com.pririvia.co.act.start_upd_1");
		ctx.startService(startUpdates);
	}

	public static void stop(Context ctx){
		Intent stopUpdates = new Intent(ctx, FalseAlarmDetector.class);
		stopUpdates.setAction("com.pririvia.co.act.stop_upd_1");
		ctx.startService(stopUpdates);
	}

	/**
	 * Creates the lock lazily but never acquires it. The lock is not reference-counted, so a
	 * single release frees it however many times it was acquired.
	 */
	private static synchronized PowerManager.WakeLock acquireWakeLock(final Context context) {

		if (wakeLock == null) {

			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FalseAlarmDetector.class.getCanonicalName());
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
		updater = new ActivityUpdateRequester(this, 10000L);
		activityClient = new ActivityClient(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent or action stops the service. START_NOT_STICKY keeps the system from
		// restarting it after it is killed.
		if (intent != null && intent.getAction() != null) {

			if (intent.getAction().equals("com.pririvia.co.act.start_upd_1")) {

				// The flag stops repeated start intents from requesting updates twice; onDestroy
				// clears it.
				if (!running) {
					running = true;
					samples = new ArrayList<>();

					updater.startUpdates();
				}

			} else if (intent.getAction().equals("com.pririvia.co.act.stop_upd_1")) {

				// kill updates
				if(updater.getPendingIntent() != null){

					// ActivityClient removes the updates only after its connection succeeds, while
					// the intent is cancelled here right away. The whole step is skipped when the
					// requester has no pending intent.
					activityClient.stopUpdates(updater.getPendingIntent());
					updater.getPendingIntent().cancel();

				}

				clearSamples();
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

	private void clearSamples(){
		for(ActivityTracker.ActivitySample sample : samples){

		}
		samples.clear();
	}
}
