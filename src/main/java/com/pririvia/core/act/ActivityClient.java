/*
 * Removes activity recognition updates for a pending intent by connecting a Google API client and
 * doing the removal in its connected callback. stopUpdates stores the intent and starts the
 * connection. onConnected then removes the updates, cancels the intent, disconnects and drops the
 * client, so the next stop builds a new one.
 */
package com.pririvia.core.act;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

/**
 * Connects to the activity recognition API and removes the updates of the given intent.
 */
public class ActivityClient implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static final String TAG = ActivityClient.class.getCanonicalName();

	private GoogleApiClient client;
	private Context context;
	/**
	 * Set by stopUpdates before connecting, because onConnected reads it.
	 */
	private PendingIntent pendingIntent;

	public ActivityClient(Context context) {
		this.context = context;
		client = null;
	}

	public void stopUpdates(PendingIntent callbackIntent) {
		pendingIntent = callbackIntent;
		connect();

	}

	private void connect() {
		this.getClient().connect();
	}

	/**
	 * Built lazily. disconnect() clears it, so every call to stopUpdates builds a fresh client.
	 */
	public GoogleApiClient getClient() {
		if (client == null){
			client = new GoogleApiClient.Builder(context).addApi(ActivityRecognition.API)
							.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		}
		return client;
	}

	private void disconnect(){
		this.getClient().disconnect();
		setClient(null);
	}

	public void setClient(GoogleApiClient client) {
		this.client = client;
	}

	@Override
	public void onConnected(Bundle bundle) {
		removeUpdates();
	}

	/**
	 * Uses the client field directly. It is non-null here, since the callback comes from the
	 * client built by getClient.
	 */
	private void removeUpdates() {
		ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(client, pendingIntent);
		pendingIntent.cancel();
		disconnect();
	}

	/**
	 * Nothing happens on suspension or on connection failure, so the pending intent stays
	 * uncancelled and the client stays set for the next getClient call.
	 */
	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

}
