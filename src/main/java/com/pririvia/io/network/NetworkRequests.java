/*
 * Wraps each server call in its request object and hands it to LightRequest. LightRequest runs it
 * on its single worker thread and calls the callback on the main thread with the response, or with
 * the failed response (result 2). registerDevice builds its address from the base URL here, while
 * ConfigRequest and StatusRequest build their own addresses inside doRequest.
 */
package com.pririvia.io.network;

import android.content.Context;

import com.pririvia.app.AppManager;
import com.pririvia.io.network.light.LightRequest;
import com.pririvia.io.network.light.request.ConfigRequest;
import com.pririvia.io.network.light.request.GeolocationRequest;
import com.pririvia.io.network.light.request.MarketVersionRequest;
import com.pririvia.io.network.light.request.PubTransRequest;
import com.pririvia.io.network.light.request.RegisterRequest;
import com.pririvia.io.network.light.request.StatusRequest;
import com.pririvia.io.network.light.request.TripUpdateRequest;
import com.pririvia.v3.model.TripUpdateQueue;

/**
 * Builds the app's server requests and sends them through LightRequest.
 */
public class NetworkRequests {

    public static void requestConfig(int configId, int configVersion, Context context, LightRequest.ResponseCallback callback) {
        // configId and configVersion go into the request body as configID and configVersion.
        LightRequest.getInstance().sendRequest(new ConfigRequest(configId, configVersion), context, callback);
    }

    public static void registerDevice(String deviceInfoJson, Context context, LightRequest.ResponseCallback callback) {
        String url = AppManager.getInstance().getState().getSettings().getBaseUrl() + "v1/register";
        LightRequest.getInstance().sendRequest(new RegisterRequest(deviceInfoJson, url), context, callback);
    }

    public static void sendLocation(String addressJson, Context context, LightRequest.ResponseCallback callback) {
        LightRequest.getInstance().sendRequest(new GeolocationRequest(addressJson), context, callback);
    }

    public static void requestTripTypes(Context context, LightRequest.ResponseCallback callback) {
        LightRequest.getInstance().sendRequest(new PubTransRequest(), context, callback);
    }

    public static void sendTripUpdates(TripUpdateQueue queue, Context context, LightRequest.ResponseCallback callback) {
        LightRequest.getInstance().sendRequest(new TripUpdateRequest(queue), context, callback);
    }

    public static void getMarketVersion(Context context, LightRequest.ResponseCallback callback) {
        LightRequest.getInstance().sendRequest(new MarketVersionRequest(), context, callback);
    }

    public static void requestLoadStatus(Context context, String packageName, String driverGuid, LightRequest.ResponseCallback callback) {
        // Type 705 makes StatusRequest send the driver's GUID as driverGUID to v1/sdk/load_status,
        // and the AResponse carries 705 back to the callback.
        LightRequest.getInstance().sendRequest(new StatusRequest(705, packageName, driverGuid), context, callback);
    }

    public static void requestCancelStatus(Context context, String packageName, String keyfile, LightRequest.ResponseCallback callback) {
        // Type 706 makes StatusRequest send the key file as keyfile to v1/sdk/cancel_status;
        // StatusRequest treats any type other than 705 this way.
        LightRequest.getInstance().sendRequest(new StatusRequest(706, packageName, keyfile), context, callback);
    }
}
