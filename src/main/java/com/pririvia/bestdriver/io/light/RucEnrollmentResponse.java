/*
 * Holds the result of an enrollment request. parseBody lets the base parseStatus handle the
 * reply's status, then keeps either an error message or the rest of the JSON as enrollmentData.
 * Both strings are parceled along with the base state.
 */
package com.pririvia.bestdriver.io.light;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.io.network.light.request.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RucEnrollmentResponse extends BaseResponse {
    public static final String TAG = RucEnrollmentResponse.class.getCanonicalName();

    private String message;
    private String enrollmentData;

    public RucEnrollmentResponse(int resultCode) {
        super(702, resultCode);
    }

    public static final Parcelable.Creator<RucEnrollmentResponse> CREATOR = new Parcelable.Creator<RucEnrollmentResponse>() {
        @Override
        public RucEnrollmentResponse createFromParcel(Parcel source) {
            return new RucEnrollmentResponse(source);
        }

        @Override
        public RucEnrollmentResponse[] newArray(int size) {
            return new RucEnrollmentResponse[size];
        }
    };

    public RucEnrollmentResponse(Parcel in) {
        super(in);
        message = in.readString();
        enrollmentData = in.readString();
    }

    @Override
    public void parseBody(String jsonContent) {
        try {
            JSONObject body = super.parseStatus(jsonContent);
            // A null body from parseStatus leaves both fields unset. With result 3 the message is
            // read; otherwise a body lacking enrollment_data is forced to result 3, with the
            // server's message or a fixed fallback text.
            if (body != null) {
                if (resultCode == 3)
                    message = body.getString("message");
                else if (!body.has("enrollment_data")) {
                    // a reply without enrollment data counts as an error
                    resultCode = 3;
                    if (body.has("message"))
                        message = body.getString("message");
                    else
                        message = "something wrong";
                } else {
                    // Removing message and status keeps only the payload:
                    // {"status":..,"message":"ok","enrollment_data":{..}} is stored as
                    // {"enrollment_data":{..}}.
                    body.remove("message");
                    body.remove("status");
                    enrollmentData = body.toString();
                }
            } // if
        } catch (JSONException e) {
            // A missing message key under result 3 ends here, leaving message null.
            e.printStackTrace();
        } // try-catch
    } // void


    public String getMessage() {
        return message;
    }

    public String getEnrollmentData() {
        return enrollmentData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(message);
        dest.writeString(enrollmentData);
    }
} // class
