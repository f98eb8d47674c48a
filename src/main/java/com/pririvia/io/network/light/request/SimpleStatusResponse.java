/*
 * A response with no payload of its own. parseBody only runs the inherited parseStatus and
 * discards the object it returns, so the whole outcome lives in the base fields. StatsRequest uses
 * it as its failure response under action 701.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

public class SimpleStatusResponse extends BaseResponse {

    public SimpleStatusResponse(int action, int status) {
        super(action, status);
    }

    public SimpleStatusResponse(Parcel in) {
        super(in);
    }

    @Override
    public void parseBody(String body) {
        try {
            // A JSONException is only printed. This method sets nothing itself, so the code stays
            // as parseStatus left it.
            super.parseStatus(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<SimpleStatusResponse> CREATOR = new Parcelable.Creator<SimpleStatusResponse>() {

        @Override
        public SimpleStatusResponse createFromParcel(Parcel source) {
            return new SimpleStatusResponse(source);
        }

        @Override
        public SimpleStatusResponse[] newArray(int size) {
            return new SimpleStatusResponse[size];
        }

    };
}
