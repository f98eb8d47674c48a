/*
 * Runs one geofence add or remove at a time against Google Play location services. A request
 * records its list, marks the registrar busy and connects the shared GoogleApiClient; onConnected
 * then dispatches by which list is non-null. Each result callback broadcasts the outcome locally
 * with the ids, clears busy and disconnects, so the next request reconnects the same client.
 * Connection failure or suspension clears busy and broadcasts an error action instead.
 */
package com.pririvia.co.de.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class GeofenceRegistrar implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String CANONICAL_NAME = GeofenceRegistrar.class.getCanonicalName();

    private final Context context;
    private List<Geofence> pendingGeofences;
    private ArrayList<String> idsToRemove;
    private PendingIntent transitionIntent;
    private GoogleApiClient client;
    /**
     * True from the moment an operation is requested until its result or connection error arrives;
     * a second request while true throws.
     */
    private boolean busy;

    public GeofenceRegistrar(Context context) {
        this.context = context;
        this.transitionIntent = null;
        this.client = null;
        this.busy = false;
    }

    /**
     * Throws UnsupportedOperationException while any operation runs. Clearing pendingGeofences
     * matters because onConnected checks it first; a leftover list from an earlier add would
     * otherwise be registered again instead of removing.
     */
    public synchronized void removeGeofences(ArrayList<String> ids) {
        if (busy) {
            throw new UnsupportedOperationException("remove can't be started twice");
        }
        this.busy = true;
        this.idsToRemove = ids;
        this.pendingGeofences = null;
        this.getClient().connect();
    }

    /**
     * Same busy rule as removal; idsToRemove is nulled so no stale removal list lingers.
     */
    public synchronized void addGeofences(List<Geofence> pendingGeofences) {
        if (busy) {
            throw new UnsupportedOperationException("adding can't be started twice");
        }
        this.pendingGeofences = pendingGeofences;
        this.idsToRemove = null;
        this.busy = true;
        this.getClient().connect();
    }

    /**
     * Built once and reused for every operation; this object receives both connection and failure
     * callbacks.
     */
    private GoogleApiClient getClient() {
        if (null == client) {
            client = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        return client;
    }

    private void registerGeofences() {
        transitionIntent = getTransitionIntent();
        LocationServices.GeofencingApi.addGeofences(client, pendingGeofences, transitionIntent)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(final Status status) {
                        Intent broadcastIntent = new Intent();
                        // The ids come from the requested geofences, not the result, so they are
                        // sent with both the success and the failure action.
                        ArrayList<String> activeIds = new ArrayList<>(pendingGeofences.size());
                        for (Geofence geofence : pendingGeofences) {
                            activeIds.add(geofence.getRequestId());
                        }
                        broadcastIntent.putStringArrayListExtra("com.pririvia.dt.g.EXTRA_IDS", activeIds);
                        if (status.isSuccess()) {
                            broadcastIntent.setAction("com.pririvia.dt.g.A_G_A");
                        } else {
                            broadcastIntent.setAction("com.pririvia.dt.g.A_G_A_E");
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        // A new add or remove is allowed only after the result arrives;
                        // disconnecting makes the next connect call raise onConnected again.
                        busy = false;
                        client.disconnect();
                    }
                });
    }

    private void unregisterGeofences() {
        LocationServices.GeofencingApi.removeGeofences(client, idsToRemove)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(final Status status) {
                        Intent broadcastIntent = new Intent();
                        // Sends the requested ids whether or not removal succeeded.
                        broadcastIntent.putStringArrayListExtra("com.pririvia.dt.g.EXTRA_IDS", idsToRemove);
                        if (status.isSuccess()) {
                            broadcastIntent.setAction("com.pririvia.dt.g.A_G_D");
                        } else {
                            broadcastIntent.setAction("com.pririvia.dt.g.A_G_R_E");
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        busy = false;
                        client.disconnect();
                    }
                });
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Add takes priority when both fields are set; if neither is set, nothing runs.
        if (pendingGeofences != null) {
            registerGeofences();
        } else if (idsToRemove != null) {
            unregisterGeofences();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Suspension ends the operation as failed: busy is cleared and the connection-error action
        // is broadcast without an error code.
        busy = false;
        Intent intent = new Intent("com.pririvia.dt.g.A_CO_E");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private PendingIntent getTransitionIntent() {
        if (transitionIntent != null) {
            return transitionIntent;
        }
        Intent intent = new Intent("com.drvway.RECEIVE_GEOFENCE_TRANSITION");
        // setPackage makes the broadcast explicit to this app; request code 0 with
        // FLAG_UPDATE_CURRENT maps every call to the same PendingIntent, updated rather than
        // duplicated.
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        busy = false;
        Intent intent = new Intent("com.pririvia.dt.g.A_CO_E");
        // Carries the ConnectionResult error code so receivers can tell failures apart.
        intent.putExtra("com.pririvia.dt.g.EXTRA_CONNECTION_ERROR_CODE", connectionResult.getErrorCode());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
