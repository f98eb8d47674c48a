package com.pririvia.core.act;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

/**
 * Asks Play services for activity updates at the given interval, delivered to
 * ActivityRecognitionIntentService. Each requesting service gets its own PendingIntent (the action
 * names it), so that one service removing and cancelling its updates leaves the other's running.
 */
public class ActivityUpdateRequester implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final Context context;
    private final long intervalMs;
    private GoogleApiClient client;
    private PendingIntent pendingIntent;

    public ActivityUpdateRequester(Context context, long intervalMs) {
        this.context = context;
        this.intervalMs = intervalMs;
    }

    public void startUpdates() {
        Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
        intent.setAction(context.getClass().getName());
        pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        client = new GoogleApiClient.Builder(context).addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        client.connect();
    }

    /**
     * null until startUpdates has run.
     */
    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    @Override
    public void onConnected(Bundle bundle) {
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(client, intervalMs, pendingIntent);
        client.disconnect();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }
}
