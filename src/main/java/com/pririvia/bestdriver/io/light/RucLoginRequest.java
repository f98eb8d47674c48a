/*
 * Runs the phone-number login by reusing LegoLoginRequest for its payload, URL and parceling, and
 * replaces only doRequest so that every outcome is reported as a RucLoginResponse. It has no
 * fields of its own, so both constructors pass straight through to the base.
 */
package com.pririvia.bestdriver.io.light;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pririvia.io.network.light.request.HttpUtils;
import com.pririvia.io.network.light.request.LegoLoginRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class RucLoginRequest extends LegoLoginRequest {
    public static final String TAG = RucLoginRequest.class.getCanonicalName();

    public RucLoginRequest(String phoneNumber, String verificationCode, String regUrl) {
        super(phoneNumber, verificationCode, regUrl);
    }

    public static final Parcelable.Creator<RucLoginRequest> CREATOR =
            new Parcelable.Creator<RucLoginRequest>() {
                @Override
                public RucLoginRequest createFromParcel(Parcel source) {
                    return new RucLoginRequest(source);
                }

                @Override
                public RucLoginRequest[] newArray(int size) {
                    return new RucLoginRequest[size];
                }
            };

    public RucLoginRequest(Parcel in) {
        super(in);
    }

    @Override
    public void doRequest() {
        // buildPayload and regUrl come from LegoLoginRequest; a null payload yields code 4 before
        // the URL is even checked.
        String requestJsonBody = buildPayload();
        if (requestJsonBody == null)
            response = new RucLoginResponse(4);
        else {

            try {
                // TextUtils.isEmpty treats null and "" alike, so either one gives code 2 with no
                // upload.
                if (TextUtils.isEmpty(regUrl)) {
                    response = new RucLoginResponse(2);
                } else {
                    // Inside the listener, a non-200 status or a failed read gives code 2. A 200
                    // reply starts at -1, and RucLoginResponse.parseBody fills in the result and
                    // the driver ids.
                    upload(regUrl, requestJsonBody, new HttpUtils.ResponseListener() {
                        @Override
                        public void onResponse(int responseCode, InputStream responseStream) {
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                response = new RucLoginResponse(2);
                            } else {
                                try {
                                    String responseMessage = readResponse(responseStream);
                                    response = new RucLoginResponse(-1);
                                    response.parseBody(responseMessage);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    response = new RucLoginResponse(2);
                                }
                            }

                        }
                    });
                } // if
            } catch (IOException e) {
                // An IOException from upload itself is mapped to the same code 2 as an HTTP
                // failure.
                e.printStackTrace();
                response = new RucLoginResponse(2);
            }

        }		// if
    }

} // class
