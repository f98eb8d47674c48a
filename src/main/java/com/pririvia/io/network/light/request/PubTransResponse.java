/*
 * Turns a public-transport reply into one of three states (0 message, 1 trips, 2 no trips) and
 * keeps either the message text or the trips array as raw JSON text. parseBody does nothing when
 * the inherited resultCode is already 2 or 4. It sets the code to 1 once a status is read, and to
 * 4 on any JSONException. The is*Status checks and getters then read what parseBody left. All
 * three fields cross a Parcel after the base fields.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.co.de.eng.EventLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubTransResponse  extends BaseResponse {

    public static final String TAG = PubTransResponse.class.getCanonicalName();

    private int status;
    private String message = "";
    private String trips;

    public PubTransResponse(int result) {
        super(704, result);
    }

    public PubTransResponse(Parcel in) {
        super(in);
        status = in.readInt();
        message = in.readString();
        trips = in.readString();
    }

    @Override
    public void parseBody(String body) {
        try {
            // The requests in this package set 2 for transport failures and 4 for build failures
            // before parseBody could run, so such a response keeps its defaults.
            if(resultCode == 2 || resultCode == 4) return;

            if(body != null) {
                JSONObject inner = new JSONObject(body);
                status = inner.getInt("status");
                // A status outside 0 to 2 is logged and forced to 0. For example, status 7 is read
                // as a message reply, so the "message" key then becomes required.
                if(status != 0 && status != 1 && status != 2) {
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "trip types: invalid option " + status);
                    status = 0;
                }
                // This is set before the optional keys are read. If one of them is missing, the
                // catch replaces the 1 with 4.
                resultCode = 1;


                if(isMessageStatus()) {
                    message =  inner.getString("message");
                }
                else if(!isNoTrips()) {
                    // getJSONArray throws when "trips" is absent or not an array, so a status-1
                    // reply without it ends with resultCode 4.
                    JSONArray trips_array = inner.getJSONArray("trips");
                    if(trips_array != null && trips_array.length() != 0) {
                        // The array's JSON text is stored unparsed. An empty array instead
                        // downgrades status 1 to 2.
                        trips = inner.getString("trips");
                    }
                    else {
                        status = 2; //no trips
                    }
                }
            }
        }
        catch(JSONException e) {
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

    public String getTrips() {
        return trips;
    }

    public String getMessage() {
        return message;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The write order (status, message, trips) must match the Parcel constructor's read order.
        dest.writeInt(status);
        dest.writeString(message);
        dest.writeString(trips);
    }

    public static final Parcelable.Creator<PubTransResponse> CREATOR = new Parcelable.Creator<PubTransResponse>() {

        @Override
        public PubTransResponse createFromParcel(Parcel source) {
            return new PubTransResponse(source);
        }

        @Override
        public PubTransResponse[] newArray(int size) {
            return new PubTransResponse[size];
        }

    };
}
