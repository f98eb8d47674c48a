/*
 * Asks the server for the driver's enrollment data. doRequest builds a JSON body holding the trip
 * notifier's driver data, sends it through HttpUtils.post to the URL given at construction, and
 * stores a RucEnrollmentResponse whose parseBody extracts the result. The request and the response
 * both pass 702 as their first base-class argument, and the URL travels with the request in its
 * Parcel form.
 */
package com.pririvia.bestdriver.io.light;

import android.os.Parcel;
import android.os.Parcelable;

import json.map.JsonHelper;

import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.io.network.light.request.BaseRequest;
import com.pririvia.io.network.light.request.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RucEnrollmentRequest extends BaseRequest {
    public static final String TAG = RucEnrollmentRequest.class.getCanonicalName();

    private String enrollmentUrl;

    public RucEnrollmentRequest(String enrollmentUrl) {
        super(702, 0, false, true);
        this.enrollmentUrl = enrollmentUrl;
    }

    public static final Parcelable.Creator<RucEnrollmentRequest> CREATOR =
            new Parcelable.Creator<RucEnrollmentRequest>() {
                @Override
                public RucEnrollmentRequest createFromParcel(Parcel source) {
                    return new RucEnrollmentRequest(source);
                }

                @Override
                public RucEnrollmentRequest[] newArray(int size) {
                    return new RucEnrollmentRequest[size];
                }
            };

    public RucEnrollmentRequest(Parcel in) {
        super(in);
        enrollmentUrl = in.readString();
    }

    /**
     * Returns null only when putting the driver data throws JSONException; doRequest then answers
     * with result code 4 and sends nothing.
     */
    private String buildRequestBody() {
        JSONObject params;

        try {
            params = new JSONObject();
            params.put("driverData", AppHolder.getTripNotifier().toJson());

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return JsonHelper.toJson(params);
    }

    @Override
    public void generateFailedResponse() {
        response = new RucEnrollmentResponse(2);
    }

    @Override
    public void doRequest() {
        String requestJsonBody = buildRequestBody();

        // The checks run in order: a missing body gives code 4 first, then a null URL falls back
        // to generateFailedResponse with code 2, and only then is the upload attempted.
        if (requestJsonBody == null) {
            response = new RucEnrollmentResponse(4);
        } else {
            try {
                if (enrollmentUrl == null) {
                    generateFailedResponse();
                } else {
                    // The listener writes the outcome into the outer response field. A non-200
                    // status or a read failure gives code 2, while a 200 reply starts at -1 and is
                    // handed to RucEnrollmentResponse.parseBody.
                    upload(enrollmentUrl, requestJsonBody, new HttpUtils.ResponseListener() {
                        @Override
                        public void onResponse(int responseCode, InputStream responseStream) {
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                response = new RucEnrollmentResponse(2);
                            } else {
                                try {
                                    String responseMessage = readResponse(responseStream);
                                    response = new RucEnrollmentResponse(-1);
                                    response.parseBody(responseMessage);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    response = new RucEnrollmentResponse(2);
                                }
                            }
                        }
                    });

                } // if
            } catch (IOException e) {
                e.printStackTrace();
                response = new RucEnrollmentResponse(2);
            }
        }

    }

    /**
     * Overridden so the JSON body is sent through HttpUtils.post. The payload
     * parameter carries that body.
     */
    @Override
    protected void upload(String url, String payload, HttpUtils.ResponseListener listener) throws IOException {
        HttpUtils.post(url, 2000, 0, payload, listener);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The URL is the only field written after the base state, matching the single read in the
        // Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(enrollmentUrl);
    }
}
