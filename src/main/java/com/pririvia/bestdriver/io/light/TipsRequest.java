/*
 * Fetches driving tips. doRequest sends the trip notifier's driver data and the caller's current
 * tips version to the trip-tips URL from the app config, then stores a TipsResponse built from the
 * reply. Failures along the way are reported to EventLogger as debug events before a code-2
 * response is set; a body that cannot be built gives code 4 instead. The version is the only field
 * the class adds, and it round-trips through the Parcel methods.
 */
package com.pririvia.bestdriver.io.light;

import android.os.Parcel;
import android.os.Parcelable;

import json.map.JsonHelper;

import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.io.network.light.request.BaseRequest;
import com.pririvia.io.network.light.request.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TipsRequest extends BaseRequest {
    private static final String TAG = TipsRequest.class.getCanonicalName();
    /**
     * Holds the caller's current tips version; it goes into the JSON body and into the Parcel.
     */
    private int tripTipsVersion;


    public TipsRequest(int tripTipsVersion) {
        super(700, 2, false, true);
        this.tripTipsVersion = tripTipsVersion;
    }

    public static final Parcelable.Creator<TipsRequest> CREATOR = new Parcelable.Creator<TipsRequest>() {
        @Override
        public TipsRequest createFromParcel(Parcel source) {
            return new TipsRequest(source);
        }

        @Override
        public TipsRequest[] newArray(int size) {
            return new TipsRequest[size];
        }
    };

    public TipsRequest(Parcel in) {
        super(in);
        tripTipsVersion = in.readInt();
    }

    /**
     * Returns null only if a put throws JSONException, which doRequest maps to code 4.
     */
    private String buildRequestBody() {
        JSONObject params;

        try {
            params = new JSONObject();
            params.put("driverData", AppHolder.getTripNotifier().toJson());
            params.put("tripTipsVersion", tripTipsVersion);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return JsonHelper.toJson(params);
    }

    @Override
    public void generateFailedResponse() {
        response = new TipsResponse(2);
    }

    @Override
    public void doRequest() {
        String requestJsonBody = buildRequestBody();

        if (requestJsonBody == null) {
            response = new TipsResponse(4);
        } else {
            try {
                // The URL is read when the request runs, not when it is built, so the config value
                // current at that moment is used; a null value skips the upload.
                String url = AppHolder.getConfig().getTripTips();
                if (url == null) {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,
                            "Driving tips verions not changed, trip tips API URL not found");
                    // generateFailedResponse sets TipsResponse(2), the same code a network failure
                    // gets.
                    generateFailedResponse();
                } else {
                    // A 200 reply yields TipsResponse(-1), whose parseBody decides the status. A
                    // non-200 status gives code 2 without logging, while a failed read is logged
                    // with the exception message.
                    upload(url, requestJsonBody, new HttpUtils.ResponseListener() {
                        @Override
                        public void onResponse(int responseCode, InputStream responseStream) {
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                response = new TipsResponse(2);
                            } else {
                                try {
                                    String responseMessage = readResponse(responseStream);
                                    response = new TipsResponse(-1);
                                    response.parseBody(responseMessage);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,
                                            "Driving tips version not changed, error in server " +
                                                    " error :" + e.getMessage());
                                    response = new TipsResponse(2);
                                }
                            }
                        }
                    });

                } // if
            } catch (IOException e) {
                e.printStackTrace();
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,
                        "Driving tips version not changed, error in server " +
                                " error :" + e.getMessage());
                response = new TipsResponse(2);
            }
        }

    }

    /**
     * Same GET-based upload as RucEnrollmentRequest, where payload carries the JSON body.
     */
    @Override
    protected void upload(String url, String payload, HttpUtils.ResponseListener listener) throws IOException {
        HttpUtils.post(url, 2000, 0, payload, listener);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the version after the base state, matching the readInt in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(tripTipsVersion);
    }
}
