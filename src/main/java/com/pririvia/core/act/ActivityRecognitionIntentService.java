/*
 * Handles activity recognition intents on IntentService's worker thread. Intents without a result
 * are ignored. Otherwise each on-foot reading goes to ActivityTracker.addSample, and the whole
 * list of probable activities goes to ActivityTracker.updateActivities.
 */
package com.pririvia.core.act;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionIntentService extends IntentService{

	public static final String TAG = ActivityRecognitionIntentService.class.getCanonicalName();

	public ActivityRecognitionIntentService() {
		super("ActivityRecognitionIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (ActivityRecognitionResult.hasResult(intent)) {
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			handleResult(result);
		}

	}


	/**
	 * Feeds on-foot samples and all detected activities to the tracker.
	 *
	 * @param result
	 */
	private void handleResult(ActivityRecognitionResult result){

		for(DetectedActivity activity: result.getProbableActivities()){

			if(activity.getType() == DetectedActivity.ON_FOOT){
				// getActivityName maps ON_FOOT to "on_foot", which matters because addSample
				// discards a null type. The timestamp is the time of handling, not of detection.
				ActivityTracker.addSample(activity.getConfidence(),
						ActivityTracker.getActivityName(activity.getType()),
						System.currentTimeMillis());
			}
		}

		// Receives every activity, including walking and running, which are filtered out later
		// when averages and period summaries are built.
		ActivityTracker.updateActivities( result.getProbableActivities());

	}
}
