/*
 * Parses the reply to a trip termination. The inherited parseStatus returns the JSON object. A
 * code of 3 then means a message is read; any other code means terminate and timeout integers are
 * read from a nested "data" object. Fields cross a Parcel in the order terminate, timeout,
 * message.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TripTerminationResponse extends BaseResponse {

    private int terminate;
    private int timeout;
    private String message;

    public TripTerminationResponse(int result) {
        super(16, result);
    }

    public TripTerminationResponse(Parcel in) {
        super(in);
        terminate = in.readInt();
        timeout = in.readInt();
        message = in.readString();
    }

    @Override
    public void parseBody(String body) {
        try {
            // On null, terminate and timeout stay 0 and message stays null.
            JSONObject inner = super.parseStatus(body);

            if (inner == null)
                return;

            // resultCode here is whatever parseStatus set.
            if (resultCode == 3) {
                message = inner.getString("message");
            } else {
                // A missing "data" object or key throws, and the exception is only printed.
                // terminate may then be set while timeout stays 0.
                terminate = inner.getJSONObject("data").getInt("terminate");
                timeout = inner.getJSONObject("data").getInt("timeout");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (terminate, timeout, message) must match the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(terminate);
        dest.writeInt(timeout);
        dest.writeString(message);
    }

    public int getTerminate() {
        return terminate;
    }

    public int getTimeout() {
        return timeout;
    }

    public static final Parcelable.Creator<TripTerminationResponse> CREATOR = new Parcelable.Creator<TripTerminationResponse>() {

        @Override
        public TripTerminationResponse createFromParcel(Parcel source) {
            return new TripTerminationResponse(source);
        }

        @Override
        public TripTerminationResponse[] newArray(int size) {
            return new TripTerminationResponse[size];
        }
    };
}
