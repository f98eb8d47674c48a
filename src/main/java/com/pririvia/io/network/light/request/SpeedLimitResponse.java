/*
 * Parses a speed-limit reply with the same three-state scheme as the trip-type reply: 0 message, 1
 * trips, 2 no trips. It keeps the message text or the raw trips array text. The response is
 * created with code -1 by SpeedLimitRequest before parseBody runs. parseBody then moves the code
 * to 1 on success or 4 on a JSONException. Fields cross a Parcel after the base fields.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.co.de.eng.EventLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedLimitResponse extends BaseResponse {
    public static final String TAG = SpeedLimitResponse.class.getCanonicalName();

    private int status;
    private String message = "";
    private String trips;

    public SpeedLimitResponse(int result) {
        super(15, result);
    }

    public SpeedLimitResponse(Parcel in) {
        super(in);
        status = in.readInt();
        message = in.readString();
        trips = in.readString();
    }

    @Override
    public void parseBody(String body) {
        try {
            // Codes 2 and 4 come from failed transport or request building, and parseBody leaves
            // such a response untouched.
            if (resultCode == 2 || resultCode == 4) return;

            if (body != null) {
                JSONObject inner = new JSONObject(body);
                status = inner.getInt("status");
                // An unknown status is logged and treated as 0. For example, status 5 then
                // requires a "message" key.
                if (status != 0 && status != 1 && status != 2) {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "sp limits: invalid option " + status);
                    status = 0;
                }
                // If a later required key is missing, the catch changes this 1 to 4.
                resultCode = 1;


                if (isMessageStatus()) {
                    message = inner.getString("message");
                } else if (!isNoTrips()) {
                    // A status-1 reply without a "trips" array throws, which ends in resultCode 4.
                    JSONArray trips_array = inner.getJSONArray("trips");
                    if (trips_array != null && trips_array.length() != 0) {
                        // The array is kept as JSON text. An empty array switches the status to 2
                        // instead.
                        trips = inner.getString("trips");
                    } else {
                        status = 2; //no trips
                    }
                }
            }
        } catch (JSONException e) {
            resultCode = 4;
            e.printStackTrace();
        }
    }

    public boolean isMessageStatus() {
        return status == 0;
    }

    public boolean isTripsStatus() {
        return status == 1;
    }

    public boolean isNoTrips() {
        return status == 2;
    }

    public String getMessage() {
        return message;
    }

    public String getTrips() {
        return trips;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (status, message, trips) must match the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(status);
        dest.writeString(message);
        dest.writeString(trips);
    }

    public static final Parcelable.Creator<SpeedLimitResponse> CREATOR = new Parcelable.Creator<SpeedLimitResponse>() {

        @Override
        public SpeedLimitResponse createFromParcel(Parcel source) {
            return new SpeedLimitResponse(source);
        }

        @Override
        public SpeedLimitResponse[] newArray(int size) {
            return new SpeedLimitResponse[size];
        }

    };
}
