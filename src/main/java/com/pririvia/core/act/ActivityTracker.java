/*
 * Records activity recognition data in two layers. The non-transient instance fields sessions,
 * walkings and periods hold finished results, with sessions and walkings named for Gson. The live
 * state is static and shared across instances and with the recognition service: the open session,
 * a one-minute sample window, pending walking events, a confidence counter, the current activity
 * period and the last location fix. The static addSample and updateActivities feed that state,
 * while instance methods open and close sessions and periods, all under one static lock. Samples
 * are recorded only between startSession and stopSession, counts only after resetConfidence, and
 * period data only between startActivityPeriod and endPeriod.
 */
package com.pririvia.core.act;

import com.google.android.gms.location.DetectedActivity;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTracker {

	public final static transient String TAG = ActivityTracker.class
			.getCanonicalName();

	/**
	 * Shared by static and instance methods. The static synchronized methods also lock the class,
	 * but all live state is touched under this object.
	 */
	private final static transient Object lock = new Object();

	/**
	 * Guards startSession, so a second call while active keeps the current session and its
	 * samples.
	 */
	private transient AtomicBoolean active = new AtomicBoolean(false);

	@SerializedName("data")
	private Vector<TrackingSession> sessions = new Vector<>();

	@SerializedName("walkings")
	private Vector<WalkingEvent> walkings = new Vector<>();

	/**
	 * Gson skips static fields, so this live state never appears in the serialized tracker.
	 */
	private transient static Vector<WalkingEvent> pendingWalkings;
	private static ConfidenceCounter confidenceCounter;

	private transient static TrackingSession session;
	private transient static ArrayList<ActivitySample> samples;

	/**
	 * The last location fix, copied into each walking event. Before any setLocation call these are
	 * 0, so locAge then equals the current time in milliseconds.
	 */
	private transient static double lastLat;
	private transient static double lastLon;
	private transient static long lastFixTime;

	public boolean isActive(){
		return active.get();
	}

	public void resetConfidence(){
		confidenceCounter = new ConfidenceCounter();
	}
	public boolean isIdle() {
		return false;
	}


	private static ActivityPeriod activityPeriod;
	/**
	 * SimpleDateFormat is not thread-safe. This instance is used only in ActivityPeriod.toJson,
	 * which runs under the lock through endPeriod.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy,HH:mm:ss");

	/** Start period */
	public void startActivityPeriod()
	{
		synchronized (lock) {
			if (activityPeriod == null) {
				activityPeriod = new ActivityPeriod();
			}
		}
	}

	/** Finish period */
	public void endPeriod(int reason)
	{
		synchronized (lock) {

			if (activityPeriod != null) {
				String reasonName = "unknown";
				// Reason codes 1 to 4 map to "drv", "wal", "prol" and "end", and any other value
				// is recorded as "unknown". Nothing happens when no period is open.
				switch ( reason){
					case 1:
						reasonName = "drv";
						break;
					case 2:
						reasonName = "wal";
						break;
					case 3:
						reasonName = "prol";
						break;
					case 4:
						reasonName = "end";
						break;
				}
				JSONObject json = activityPeriod.toJson(reasonName);
				// Cleared so that updateActivities stops feeding it until startActivityPeriod runs
				// again.
				activityPeriod = null;

				if(periods == null)
					periods = new JSONArray();

				periods.put(json);
			}
		}

	}

	/** Prolonged period: finishes the current one and starts a new one */
	public void onProlonged()
	{
		// Reason 3 labels the closed period "prol". The new period starts with a fresh start time
		// and empty confidence lists.
		endPeriod(3);
        startActivityPeriod();

	}

	private JSONArray periods = new JSONArray();

	public JSONArray getPeriods() {return periods; }

	/////

	public void startSession(){
		synchronized (lock) {
			if (!active.get()) {
				active.set(true);
				// The window and the pending list are created only when inactive, so addSample has
				// somewhere to store data once a session opens.
				samples = new ArrayList<>();
				pendingWalkings = new Vector<>();
				session = new TrackingSession();
			}
		}

	}

	public void stopSession(){
		synchronized (lock) {
			if (session != null) {

				// Walking events found during the session move to the persistent list only here,
				// when the session closes.
				walkings.addAll(pendingWalkings);
				pendingWalkings.clear();
				pendingWalkings = null;

				session.close();
				samples.clear();
				samples = null;
				sessions.add(session);
			}

			// Set inactive even when no session was open.
			active.set(false);

			session = null;
		}
	}

	public void setLocation(double lat, double lon, long time){
		synchronized (lock) {
			lastLat = lat;
			lastLon = lon;
			lastFixTime = time;
		}
	}


	public boolean isSessionFlagged(){
		synchronized (lock) {
			// Once a session is flagged, addSample stops adding to the sample window but still
			// logs events.
			return session != null && session.flagged;
		}
	}

	/**
	 * Either consumer may be absent; a null counter or a null period just skips that part of the
	 * update.
	 */
	public static synchronized void updateActivities(List<DetectedActivity> activities){
		synchronized (lock) {

			if (confidenceCounter != null) {
				confidenceCounter.accumulate(activities);
			}
			if (activityPeriod != null) {
				activityPeriod.accumulate(activities);
			}
		}
	}

	/**
	 * Keeps a sliding window of about one minute of samples. When their confidences sum above 30,
	 * it records one walking event and flags the session, so no further walking event is raised in
	 * that session. Samples with a null type, such as walking or running, are dropped before the
	 * lock is taken.
	 */
	public static synchronized void addSample(int confidence, String type, long at){
		if (type == null)
			return;

		synchronized (lock) {
			if (session != null) {

				if (samples != null && !session.flagged) {
					samples.add(new ActivitySample(confidence, type, at));

					// keep only the last minute of samples
					while (samples.get(samples.size() - 1).timestamp
							- samples.get(0).timestamp > 60000) {
						// Trimming compares the newest sample with the oldest. Example: samples at
						// 0, 30000 and 70000 ms drop the first (70000 − 0 > 60000) and keep the
						// other two (40000 apart).
						samples.remove(0);
					}
					int sum = 0;
					for (ActivitySample sample : samples) {
						sum += sample.confidence;
					}
					// Example: confidences 20 and 15 within the window sum to 35, which exceeds 30
					// and flags the session.
					if (sum > 30) {
						SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

						long now = System.currentTimeMillis();
						WalkingEvent walkingEvent = new WalkingEvent( now,
								sdf.format(new Date(now)),sum );
						walkingEvent.lat = lastLat;
						walkingEvent.lon = lastLon;
						// The fix may be stale; locAge records how old it was when the event was
						// created.
						walkingEvent.locAge = now-lastFixTime;

						pendingWalkings.add(walkingEvent);
						session.flagged = true;
					}

				}
				// Every non-null sample is logged in the session, whether or not the session is
				// flagged.
				session.addEvent(confidence, type, at);
			}
		}
	}

	/**
	 * WALKING and RUNNING map to null so that addSample drops them. Unlisted types map to "??? "
	 * followed by the number.
	 */
	public static String getActivityName(int type) {
		String activityName;
		switch (type) {
			case DetectedActivity.IN_VEHICLE:
				activityName = "in_vehicle";
				break;
			case DetectedActivity.ON_BICYCLE:
				activityName = "on_bicycle";
				break;
			case DetectedActivity.ON_FOOT:
				activityName = "on_foot";
				break;
			case DetectedActivity.STILL:
				activityName = "still";
				break;
			case DetectedActivity.UNKNOWN:
				activityName = "unknown";
				break;
			case DetectedActivity.TILTING:
				activityName = "tilting";
				break;
			case DetectedActivity.WALKING:
			case DetectedActivity.RUNNING:
				activityName = null;
				break;
			default:
				activityName = "??? " + type;
		}
		return activityName;
	}

	/**
	 * Each value is the summed confidence for a type divided by the number of updates, in integer
	 * arithmetic, and "sum" totals those values. Example: two updates with still at 80 and 60 give
	 * still 70. The object is empty when resetConfidence was never called.
	 */
	public JSONObject getConfidenceSummary(){
		JSONObject jo = new JSONObject();

		if (confidenceCounter != null){
			Map <String, Integer> averages;
			synchronized (lock) {
				averages = confidenceCounter.getAverages();
			}
			int sum = 0;
			try {
				for ( String k : averages.keySet() ){
					jo.put(k, averages.get(k) );
					sum += averages.get(k);
				}
				jo.put("sum", sum);
			} catch (JSONException  e) {
				e.printStackTrace();
			}
		}

		return jo;
	}

	/**
	 * The String-time constructor serves session events, and the long constructor serves the
	 * sample window. timestamp is transient, so only the window uses it.
	 */
	public static class ActivitySample {

		@SerializedName("confidence")
		public int confidence;

		@SerializedName("time")
		public String time;

		@SerializedName("type")
		public String type;

		private transient long timestamp;

		public ActivitySample(int confidence, String time, String type) {
			this.confidence = confidence;
			this.time = time;
			this.type = type;
		}

		public ActivitySample(int confidence, String type, long at) {
			this.confidence = confidence;
			this.type = type;
			this.timestamp = at;
		}
	}

	private static class WalkingEvent {

		@SerializedName("ts")
		private long ts;
		@SerializedName("formattedTime")
		private String formattedTime;
		@SerializedName("conf")
		private int conf;

		@SerializedName("lat")
		private double lat;
		@SerializedName("lon")
		private double lon;
		@SerializedName("locAge")
		private long locAge;

		private WalkingEvent(long timestamp, String timeFormatted, int conf) {
			this.ts = timestamp;
			this.formattedTime = timeFormatted;
			this.conf = conf;
		}

		JSONObject toJson() {
			JSONObject jo = new JSONObject();
			try {
				jo.put("ts", ts);
				jo.put("timeFormatted", formattedTime);
				jo.put("conf", conf);

				jo.put("lat", lat);
				jo.put("lon", lon);
				jo.put("locAge", locAge);
			} catch (JSONException ignore) {
				ignore.printStackTrace();
			}
			return jo;
		}
	}


	/**
	 * updateCount counts every update, including those in which a type was absent, so an average
	 * treats absence as zero.
	 */
	private static class ConfidenceCounter {

		private int updateCount;
		HashMap<Integer, Integer> counts;

		public ConfidenceCounter() {
			counts = new HashMap<>();
		}

		void accumulate(List<DetectedActivity> activities) {
			updateCount++;
			for (DetectedActivity activity : activities) {
				if (counts.get(activity.getType()) == null)
					counts.put(activity.getType(), 0);
				counts.put(activity.getType(),
						counts.get(activity.getType()) + activity.getConfidence());
			}
		}

		/**
		 * No division by zero can occur: counts gains a key only inside accumulate, which first
		 * increments updateCount.
		 */
		Map<String, Integer> getAverages() {
			Map<String, Integer> res = new HashMap<>();
			if (counts != null) {
				for (Integer type : counts.keySet()) {
					if (type != DetectedActivity.WALKING && type != DetectedActivity.RUNNING) {
						res.put(getActivityName(type), counts.get(type)
								/ updateCount);
					}
				}
			}
			return res;
		}
	}


	/**
	 * Unlike ConfidenceCounter, keeps every confidence per type so that toJson can list them, and
	 * drops walking and running at accumulate time.
	 */
	private static class ActivityPeriod {

		HashMap<Integer, List<Integer>> confidencesByType = new HashMap<>();
		private long startTime = System.currentTimeMillis();
		private int updateCount;

		void accumulate(List<DetectedActivity> activities)
		{
			updateCount++;
			for (DetectedActivity activity : activities)
			{
				if (activity.getType() == DetectedActivity.WALKING || activity.getType() == DetectedActivity.RUNNING)
				{
					continue;
				}

				if (confidencesByType.get(activity.getType()) == null)
				{
					confidencesByType.put(activity.getType(), new LinkedList<Integer>());
				}

				confidencesByType.get(activity.getType()).add(activity.getConfidence());
			}
		}

		JSONObject toJson(String endReason)
		{
			JSONObject jo = new JSONObject();
			JSONObject weightedConfidencesJSON = new JSONObject();
			if (confidencesByType != null) {
				try {
					jo.put("start_TS",  startTime);
					jo.put("start_TS_f", dateFormat.format(new Date(startTime)) );
					long now = System.currentTimeMillis();
					jo.put("end_TS_f", dateFormat.format(new Date(now)));
					jo.put("dur", now-startTime);
					jo.put("end_reason", endReason);

					int sum = 0;
					for (Integer type : confidencesByType.keySet())
					{
						if (type == DetectedActivity.WALKING || type == DetectedActivity.RUNNING)
						{
							continue;
						}
						String typeName = getActivityName(type);
						List<Integer> confidences = confidencesByType.get(type);
						JSONArray confidencesJSON = new JSONArray();
						int total = 0;
						for (int confidence : confidences)
						{
							total += confidence;
							confidencesJSON.put(confidence);
						}
						jo.put(typeName, confidencesJSON);

						// Divides by all updates in the period, so missing readings count as zero.
						// Example: 3 updates with still at 90 and 60 give 150 / 3 = 50.
						weightedConfidencesJSON.put(typeName, total/updateCount);
						sum += total/updateCount;
					}
					weightedConfidencesJSON.put("sum", sum);
					jo.put("weighted", weightedConfidencesJSON);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return jo;
		}
	}


	/**
	 * Covers only walkings moved in by stopSession, not pending ones from a session that is still
	 * open.
	 */
	public JSONArray getWalkingsJson() {
		JSONArray res = new JSONArray();
		for (WalkingEvent walking : walkings) {
			res.put(walking.toJson());
		}
		return res;
	}

	/**
	 * Once closed, a session is kept in sessions. flagged and the formatter are transient, so only
	 * timestamps, date strings and events are written out.
	 */
	private static class TrackingSession {

		@SerializedName("startTimestamp")
		private long startTimestamp;
		@SerializedName("endTimestamp")
		private long endTimestamp;
		@SerializedName("startDT")
		private String startDateTime;
		@SerializedName("endDT")
		private String endDateTime;
		@SerializedName("events")
		private Vector<ActivitySample> events;

		transient boolean flagged;
		transient SimpleDateFormat dateFormat = new SimpleDateFormat(
				"dd-MM-yyyy HH:mm:ss", Locale.US);

		private TrackingSession() {
			long now = System.currentTimeMillis();
			startTimestamp = now;
			startDateTime = dateFormat.format(new Date(startTimestamp));
			events = new Vector<>();
			flagged = false;
		}

		public void addEvent(int confidence, String type, long at) {
			this.events.add(new ActivitySample(confidence, dateFormat
					.format(new Date(at)), type));
		}

		public void close() {
			long now = System.currentTimeMillis();
			endTimestamp = now;
			endDateTime = dateFormat.format(new Date(endTimestamp));
		}
	}

}
