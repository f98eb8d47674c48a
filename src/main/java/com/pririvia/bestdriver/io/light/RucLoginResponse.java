/*
 * Holds the login result under base code 8. parseBody lets parseStatus read the status, then keeps
 * the server message for result 3, or the driver GUID and carrier id for result 1. All three
 * strings are parceled after the base state.
 */
package com.pririvia.bestdriver.io.light;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.io.network.light.request.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RucLoginResponse extends BaseResponse {
    public static final String TAG = RucLoginResponse.class.getCanonicalName();

    private String message;
    private String driverGuid;
    private String carrierId;


    public RucLoginResponse(int resultCode) {
        super(8, resultCode);
    }

    public static final Parcelable.Creator<RucLoginResponse> CREATOR = new Parcelable.Creator<RucLoginResponse>() {
        @Override
        public RucLoginResponse createFromParcel(Parcel source) {
            return new RucLoginResponse(source);
        }

        @Override
        public RucLoginResponse[] newArray(int size) {
            return new RucLoginResponse[size];
        }
    };

    public RucLoginResponse(Parcel in) {
        super(in);
        message = in.readString();
        driverGuid = in.readString();
        carrierId = in.readString();
    }

    @Override
    public void parseBody(String jsonContent) {
        try {
            JSONObject body = super.parseStatus(jsonContent);
            // The else-if branches belong to the inner if, so with a null body nothing is read;
            // any result other than 1 or 3 also leaves all three fields null.
            if (body != null)
                if (resultCode == 3)
                    message = body.getString("message");
                else if (resultCode == 1) {
                    // optString with a null fallback keeps driverGuid or carrierId null when its
                    // key is absent, instead of setting an empty string.
                    driverGuid = body.optString("driverGUID", null);
                    carrierId = body.optString("carrierID", null);
                }
        } catch (JSONException e) {
            // A missing message key under result 3 ends here, leaving message null.
            e.printStackTrace();
        }

    }

    public String getMessage() {
        return message;
    }

    public String getDriverGuid() {
        return driverGuid;
    }

    public String getCarrierId() {
        return carrierId;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(message);
        dest.writeString(driverGuid);
        dest.writeString(carrierId);
    }
} // class
