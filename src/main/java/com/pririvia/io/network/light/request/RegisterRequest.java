/*
 * Sends a registration JSON to a URL the caller supplies, using HTTP POST, and stores a
 * RegisterResponse in the inherited response field. doRequest first enriches the caller's body
 * with a format_ver value from the app session and a phoneData object built from device info. A
 * body that is null or not a JSON object yields code 4 with no network call. A transport error or
 * a non-200 status yields code 2. A 200 reply is read and handed to RegisterResponse.parseBody.
 * The body and URL cross a Parcel in that order.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import json.map.JsonHelper;

import com.pririvia.app.AppManager;
import com.pririvia.app.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends BaseRequest {

    private String body;
    private String url;

    private final static String TAG = RegisterRequest.class.getCanonicalName();

    public RegisterRequest(String regJsonBody, String regUrlWithToken) {
        super(3, 0, false, true);

        // Only the URL is checked. A null body is accepted here and becomes a code-4 response only
        // when doRequest runs.
        if (regUrlWithToken == null) {
            throw new IllegalArgumentException("reg url can't be null");
        }

        body = regJsonBody;
        url = regUrlWithToken;

    }

    public RegisterRequest(Parcel in) {
        super(in);
        body = in.readString();
        url = in.readString();

    }

    /**
     * Returns null when body is null or is not a JSON object, and doRequest maps that to code 4.
     * put overwrites any format_ver or phoneData keys the caller already supplied.
     */
    private String buildJsonBody() {
        String result = null;
        if (body != null) {
            try {
                JSONObject request = new JSONObject(body);
                request.put("format_ver", AppManager.getInstance().getState().getSession().getName());
                request.put("phoneData", new JSONObject(DeviceInfo.buildParamMap()));
                result = JsonHelper.toJson(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public void generateFailedResponse() {
        response = new RegisterResponse(2);
    }

    @Override
    protected void upload(String upload_url, String jsonString, HttpUtils.ResponseListener listener) throws IOException {
        // StatsRequest and TripTerminationRequest make the same post call with the same two
        // numeric arguments.
        HttpUtils.post(upload_url, 2000, 0, jsonString, listener);
    }


    @Override
    public void doRequest() {
        String jsonString = buildJsonBody();

        if (jsonString == null) {
            response = new RegisterResponse(4);
        } else {
            try {
                // Inside the try block the local String named response hides the field, so the
                // field is reached through RegisterRequest.this. In the catch and else branches
                // the plain name is the field again.
                upload(url, jsonString, new HttpUtils.ResponseListener() {
                    @Override
                    public void onResponse(int code, InputStream in) {
                        if (code == HttpURLConnection.HTTP_OK) {
                            try {
                                String response = readResponse(in);
                                // The response starts at code -1, and parseBody (through the
                                // inherited parseStatus) decides the final code.
                                RegisterRequest.this.response = new RegisterResponse(-1);
                                RegisterRequest.this.response.parseBody(response);
                            } catch (IOException e) {
                                e.printStackTrace();
                                response = new RegisterResponse(2);
                            }
                        } else {
                            response = new RegisterResponse(2);
                        }


                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                response = new RegisterResponse(2);
            }

        }
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // body is written before url, matching the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(body);
        dest.writeString(url);
    }

    @Override
    public boolean equals(Object o) {
        if (super.equals(o)) {
            // Beyond super, only the body is compared; two requests with the same body but
            // different URLs are equal, and so are two with no body.
            return TextUtils.equals(((RegisterRequest) o).body, this.body);
        }
        return false;
    }

    public static final Parcelable.Creator<RegisterRequest> CREATOR = new Parcelable.Creator<RegisterRequest>() {

        @Override
        public RegisterRequest createFromParcel(Parcel source) {
            return new RegisterRequest(source);

        }

        @Override
        public RegisterRequest[] newArray(int size) {
            return new RegisterRequest[size];
        }

    };

}
