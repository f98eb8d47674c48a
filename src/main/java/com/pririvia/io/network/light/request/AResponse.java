/*
 * Carries the type of the request it answers, so 705 and 706 answers can be told apart, along with
 * the status read from the reply. Unlike parseStatus, it accepts any status as a valid reply.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer to a load-status or cancel-status check: the server's status, 1 for in force, 2 or 3 for
 * refused (3 the stronger), 0 for an error.
 */
public class AResponse extends BaseResponse {

    private int status;

    public AResponse(int type, int resultCode) {
        super(type, resultCode);
    }

    public AResponse(Parcel in) {
        super(in);
        // Read after the base fields, in the same order that writeToParcel writes them.
        status = in.readInt();
    }

    @Override
    public void parseBody(String body) {
        // A response that has already failed (2 or 4), or that has no body, keeps its code and a
        // status of 0.
        if (resultCode == 2 || resultCode == 4 || body == null) {
            return;
        }
        try {
            // The status itself is the answer, so any status the server gives is a reply (1).
            status = new JSONObject(body).getInt("status");
            resultCode = 1;
        } catch (JSONException e) {
            // A body that is not JSON, or that has no integer status, marks the reply as bad.
            resultCode = 4;
            e.printStackTrace();
        }
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(status);
    }

    public static final Parcelable.Creator<AResponse> CREATOR = new Parcelable.Creator<AResponse>() {
        @Override
        public AResponse createFromParcel(Parcel source) {
            return new AResponse(source);
        }

        @Override
        public AResponse[] newArray(int size) {
            return new AResponse[size];
        }
    };
}
