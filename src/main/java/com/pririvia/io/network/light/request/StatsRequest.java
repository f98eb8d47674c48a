/*
 * Fetches user statistics with an HTTP GET and stores a StatsResponse. The URL is built from the
 * base URL in the app settings plus the auth token. The token is required at construction. The
 * base URL is read anew on each doRequest call and is not parcelled. A 200 body is read into a
 * StatsResponse created with code 1. Transport errors and other statuses give a StatsResponse with
 * code 2. generateFailedResponse produces a SimpleStatusResponse instead.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pririvia.app.AppManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class StatsRequest extends BaseRequest {

    private String authToken;
    private final static String TAG = StatsRequest.class.getCanonicalName();

    public StatsRequest(String authToken) {
        super(701, 2, false, true);

        // isEmpty rejects both null and "".
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("invalid token");
        }

        this.authToken = authToken;
    }

    public StatsRequest(Parcel in) {
        super(in);
        authToken = in.readString();
    }

    @Override
    public void generateFailedResponse() {
        // The failure path uses the generic status type rather than StatsResponse, with the same
        // action 701 and code 2.
        response = new SimpleStatusResponse(701, 2);
    }


    @Override
    public void doRequest() {
        try {
            // The base URL is joined directly, so it needs a trailing slash. For example, base
            // "b/" and token "t" give "b/v1/user_stats?auth_token=t&dd=1".
            String url = AppManager.getInstance().getState().getSettings().getBaseUrl() + "v1/user_stats?auth_token=" + authToken + "&dd=1";
            HttpUtils.get(url, 5000, 5000, new HttpUtils.ResponseListener() {
                @Override
                public void onResponse(int code, InputStream in) {
                    if (code == HttpURLConnection.HTTP_OK) {
                        try {
                            String response = readResponse(in);
                            // The other requests here start at -1; this one starts at 1 before
                            // parseBody runs.
                            StatsRequest.this.response = new StatsResponse(1);
                            StatsRequest.this.response.parseBody(response);
                        } catch (IOException e) {
                            e.printStackTrace();
                            response = new StatsResponse(2);
                        }
                    } else {
                        response = new StatsResponse(2);
                    }


                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            response = new StatsResponse(2);
        }

    }

    @Override
    protected void upload(String upload_url, String jsonString, HttpUtils.ResponseListener listener) throws IOException {
        HttpUtils.post(upload_url, 2000, 0, jsonString, listener);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(authToken);
    }

    public static final Parcelable.Creator<StatsRequest> CREATOR = new Parcelable.Creator<StatsRequest>() {

        @Override
        public StatsRequest createFromParcel(Parcel source) {
            return new StatsRequest(source);
        }

        @Override
        public StatsRequest[] newArray(int size) {
            return new StatsRequest[size];
        }

    };
}
