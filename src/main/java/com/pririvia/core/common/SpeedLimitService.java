/*
 * Keeps the trips that still need speed limits as a list of reference times in the store. The
 * whole list is sent whenever a trip is added, so trips from an earlier failed request go out
 * again.
 */
package com.pririvia.core.common;

import android.content.Context;

import com.pririvia.app.AppManager;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.io.network.light.LightRequest;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.SpeedLimitRequest;
import com.pririvia.io.network.light.request.SpeedLimitResponse;
import com.pririvia.io.storage.PrefStore;

import java.util.ArrayList;

/**
 * Asks the server for the speed limits of the recorded trips. Each recorded trip joins the
 * store's speed-limit request queue; a request sends the queue (SpeedLimitRequest, the driver's
 * GUID as its token) and the trips the server answered for leave it. A failed request keeps them
 * for the next one.
 */
public class SpeedLimitService {

    public static void requestRetrieve(Context context) {
        PrefStore store = AppManager.getInstance().getState().getStore();
        final ArrayList<Long> tripIds = store.getTripIds();
        // An empty list sends nothing.
        if (tripIds.isEmpty()) {
            return;
        }
        String url = AppManager.getInstance().getState().getSettings().getBaseUrl() + "v1/speed_limits";
        LightRequest.getInstance().sendRequest(new SpeedLimitRequest(url, store.getDriverGuid(), tripIds), context,
                new LightRequest.ResponseCallback() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        SpeedLimitResponse limits = (SpeedLimitResponse) response;
                        // Only result 1 without a message status counts as answered; any other
                        // outcome leaves the list unchanged for the next request.
                        if (limits.getResultCode() == 1 && !limits.isMessageStatus()) {
                            PrefStore store = AppManager.getInstance().getState().getStore();
                            // The list is read again here instead of reusing tripIds, because
                            // addTrip may have added trips while the request ran, and only the
                            // trips that were sent are removed. Example: [10, 20] was sent and 30
                            // was added meanwhile, so the store holds [10, 20, 30] and keeps [30].
                            ArrayList<Long> left = store.getTripIds();
                            left.removeAll(tripIds);
                            store.saveTripIds(left);
                        }
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,
                                "sp limits: " + tripIds.size() + " trips, result " + limits.getResultCode());
                    }
                });
    }

    public static void addTrip(long referenceTime, Context context) {
        PrefStore store = AppManager.getInstance().getState().getStore();
        ArrayList<Long> tripIds = store.getTripIds();
        // A reference time that is already queued is not added twice, but a request is still sent.
        if (!tripIds.contains(referenceTime)) {
            tripIds.add(referenceTime);
            store.saveTripIds(tripIds);
        }
        requestRetrieve(context);
    }
}
