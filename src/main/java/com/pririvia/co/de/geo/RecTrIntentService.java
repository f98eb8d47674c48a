/*
 * Handles geofence intents forwarded by RecTrBroadcast on the IntentService worker thread. Error
 * events are logged through EventLogger, and enter or exit events are rebroadcast locally as a
 * transition name plus the colon-joined ids of the triggering geofences. Every path ends by
 * calling completeWakefulIntent, releasing the wake lock the receiver acquired.
 */
package com.pririvia.co.de.geo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.sdk.DrivewaySDKInterpreter;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.List;

public class RecTrIntentService extends IntentService {

    public static final String CANONICAL_NAME = RecTrIntentService.class.getCanonicalName();

    public RecTrIntentService() {
        super("ReceiveTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory("com.pririvia.dt.g.CA_LO_S");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent != null) {
            if (geofencingEvent.hasError()) {
                // This early return still releases the wake lock first; without that call the lock
                // would stay held.
                if (!DrivewaySDKInterpreter.isInitialized()) {
                    RecTrBroadcast.completeWakefulIntent(intent);
                    return;
                }
                int code = geofencingEvent.getErrorCode();
                String error = GeofenceErrorMessages.getErrorText(this, code);
                // GEOFENCE_NOT_AVAILABLE is logged as its own event type, any other code as a
                // general error; the message is the code and its text joined by a colon.
                if(code == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE){
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.app_lost_net_loc, String.valueOf(code) + ":" + error);
                }else{
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.gpls_error, String.valueOf(code) + ":" + error);
                }
            } else {
                int transition = geofencingEvent.getGeofenceTransition(); //geofence transition type
                // Dwell and any other transition types are dropped without a broadcast.
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    List<Geofence> triggerList = geofencingEvent.getTriggeringGeofences();
                    String[] requestIds = new String[triggerList.size()];
                    for (int i = 0; i < triggerList.size(); i++) {
                        Geofence geofence = triggerList.get(i);
                        requestIds[i] = geofence.getRequestId();
                    }
                    // For triggering geofences with ids a and b this yields "a:b".
                    String ids = TextUtils.join(":", requestIds);
                    String transitionType = this.transitionName(transition);
                    new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
                    // Broadcast the transition type and the triggered geofence ids locally
                    Intent geofenceBroadcastIntent = new Intent();
                    geofenceBroadcastIntent.setAction("com.pririvia.dt.TDGTr");
                    geofenceBroadcastIntent.putExtra("com.pririvia.dt.TDGTrType", transitionType);
                    geofenceBroadcastIntent.putExtra("com.pririvia.dt.TDGTrTriggeredIds", ids);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(geofenceBroadcastIntent);
                }
            }
        }
        // Reached on every path except the early return above, including a null event or an
        // ignored transition.
        RecTrBroadcast.completeWakefulIntent(intent);
    }

    /**
     * Only enter and exit reach this from onHandleIntent, so "unk" is not produced there.
     */
    private String transitionName(int typeCode) {
        String typeName;
        switch (typeCode) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                typeName = "in";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                typeName = "out";
                break;
            default:
                typeName = "unk";
                break;
        }
        return typeName;
    }
}
