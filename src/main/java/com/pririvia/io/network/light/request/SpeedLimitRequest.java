/*
 * Fetches data for a list of trip ids with an HTTP GET and stores a SpeedLimitResponse. The URL is
 * built from the stored url, the auth token and one trip_id[] parameter per id. An empty token or
 * url gives code 4 with no network call. A transport error or a non-200 status gives code 2. A 200
 * body is read and handed to SpeedLimitResponse.parseBody, starting from code -1. The token, the
 * id list (as a Serializable) and the url cross a Parcel in that order.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class SpeedLimitRequest extends BaseRequest {
    public static final String TAG = SpeedLimitRequest.class.getCanonicalName();

    private String authToken;
    private ArrayList<Long> tripIds;
    private String url;

    public SpeedLimitRequest(String url, String authToken, ArrayList<Long> tripIds) {
        super(15, 1, false, true);
        this.authToken = authToken;
        this.tripIds = tripIds;
        this.url = url;
    }

    public SpeedLimitRequest(Parcel in) {
        super(in);
        authToken = in.readString();
        // Unchecked cast: the list comes back as whatever writeSerializable stored.
        tripIds = (ArrayList<Long>) in.readSerializable();
        url = in.readString();
    }

    @Override
    public void doRequest() {
        // tripIds is not checked here; buildUrl iterates it directly.
        if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(url)) {
            response = new SpeedLimitResponse(4);
        } else {
            try {
                HttpUtils.get(buildUrl(), 5000, 5000, new HttpUtils.ResponseListener() {
                    @Override
                    public void onResponse(int code, InputStream in) {
                        if (code == HttpURLConnection.HTTP_OK) {
                            try {
                                String response = readResponse(in);
                                SpeedLimitRequest.this.response = new SpeedLimitResponse(-1);
                                SpeedLimitRequest.this.response.parseBody(response);
                            } catch (IOException e) {
                                e.printStackTrace();
                                response = new SpeedLimitResponse(2);
                            }
                        } else {
                            response = new SpeedLimitResponse(2);
                        }

                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
                response = new SpeedLimitResponse(2);
            }
        }

    }

    /**
     * Values are appended as they are. For example, url "u", token "t" and ids [5, 9] give
     * "u?auth_token=t&trip_id[]=5&trip_id[]=9", while an empty list leaves only the token
     * parameter.
     */
    private String buildUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append(url).append("?");

        builder.append("auth_token").append("=").append(authToken);
        for (long tripId : tripIds) {
            builder.append("&").append("trip_id[]").append("=").append(tripId);
        }

        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Beyond super, only the token is compared, so requests with different trip lists or urls
        // are equal.
        if (super.equals(o)) {
            return TextUtils.equals(((SpeedLimitRequest) o).authToken, this.authToken);
        }
        return false;
    }

    @Override
    public void generateFailedResponse() {
        response = new SpeedLimitResponse(2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (token, id list, url) must match the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(authToken);
        dest.writeSerializable(tripIds);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<SpeedLimitRequest> CREATOR = new Parcelable.Creator<SpeedLimitRequest>() {

        @Override
        public SpeedLimitRequest createFromParcel(Parcel source) {
            return new SpeedLimitRequest(source);
        }

        @Override
        public SpeedLimitRequest[] newArray(int size) {
            return new SpeedLimitRequest[size];
        }

    };
}
