/*
 * Defines the operations a trip handler exposes for one BaseTripData subtype: lifecycle hooks that
 * take a Context, trip creation and recording, file processing, notification and display details,
 * permissions and remote commands. Reminder is the element type that saveReminders accepts.
 */
package com.pririvia.app;

import android.app.Notification;
import android.content.Context;

import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Contract for a handler that creates, records and processes trip data of type T. It also controls
 * lifecycle (start, pause, resume, stop, reset) and notification and permission details.
 */
public interface TripDataHandler<T extends BaseTripData> {
    /**
     * Plain value holder with public mutable fields. The constructor stores its arguments
     * unchecked, so reason may be null.
     */
    static public class Reminder {
        public long timestamp;
        public int tripType;
        public String reason;

        public Reminder(long timestamp, int tripType, String reason) {
            this.timestamp = timestamp;
            this.tripType = tripType;
            this.reason = reason;
        }
    }

    public void applyConfig(JSONObject config);

    public void release(Context context);

    public void onResume(Context context);

    public void onPause(Context context);

    public void onStop(Context context);

    public void reset(Context context);

    public void sync(Context context);

    public void flush(Context context);

    public void refresh(Context context);

    public boolean isReady(Context context);

    /**
     * Returns the handler's own trip type T, the same type recordTrip later takes.
     */
    public T createTripData(long timestamp, long startTime, double startDist, DrvLocation startLocation, int eventFlags);

    public void logEntry(String tripFileName, String suffix, Context context);

    public Notification buildNotification(Context context);

    public String getName();

    public String getLabel();

    public int getIconId();

    public String getTitle(Context context);

    public void setActive(boolean active, Context context);

    public void setEnabled(boolean enabled, Context context);

    public int getMode();

    public int getPriority();

    /**
     * data is a raw Map, so its key and value types are not checked at compile time.
     */
    public void recordTrip(Map data, T tripData, Context context, int lastProcLat, int lastProcLng, String encodedGps);

    public void processFile(String tripFileName, Context context);

    public void setFlags(boolean raw, boolean isTestingVehicle, Context context);

    public JSONObject toJson();

    /**
     * Takes a list of the nested Reminder holders.
     */
    public void saveReminders(List<Reminder> reminders, Context context);

    public void onStart(Context context);

    public String getTag();

    public com.pririvia.coord.PermissionManager.PermissionEntry[] getPermissions();

    /**
     * Receives the caller's Gson instance along with the JSON text and a mode.
     */
    public com.pririvia.co.common.remote.RemoteCommand createRemoteRequest(int mode, Gson gson, String json);
}
