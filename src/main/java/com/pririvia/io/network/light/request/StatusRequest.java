/*
 * Posts a JSON body with the package name and one key to an address under the base URL, and
 * answers with an AResponse carrying this request's type. Type 705 sends the key as driverGUID to
 * v1/sdk/load_status; any other type sends it as keyfile to v1/sdk/cancel_status. Replies other
 * than 200, unreadable bodies and failed posts all give result 2.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The SDK's load-status (705, with the driver's GUID) and cancel-status (706, with the key file)
 * checks for this package.
 */
public class StatusRequest extends BaseRequest {

    private final String packageName;
    private final String key;

    public StatusRequest(int type, String packageName, String key) {
        // One retry, not urgent, unique; the type passed in decides which check runs.
        super(type, 1, false, true);
        this.packageName = packageName;
        this.key = key;
    }

    public StatusRequest(Parcel in) {
        super(in);
        packageName = in.readString();
        key = in.readString();
    }

    @Override
    public void doRequest() {
        // Kept in a final local so that the listener can build responses of the same type.
        final int type = getRequestType();
        try {
            JSONObject body = new JSONObject();
            body.put("package", packageName);
            body.put(type == 705 ? "driverGUID" : "keyfile", key);
            String url = AppManager.getInstance().getState().getSettings().getBaseUrl()
                    + (type == 705 ? "v1/sdk/load_status" : "v1/sdk/cancel_status");
            HttpUtils.post(url, 5000, 10000, body.toString(), new HttpUtils.ResponseListener() {
                @Override
                public void onResponse(int code, InputStream in) {
                    if (code != HttpURLConnection.HTTP_OK) {
                        response = new AResponse(type, 2);
                        return;
                    }
                    try {
                        // Stays -1 until parseBody reads the status and sets 1, or sets 4 for a
                        // bad body.
                        response = new AResponse(type, -1);
                        response.parseBody(readResponse(in));
                    } catch (IOException e) {
                        response = new AResponse(type, 2);
                    }
                }
            });
        } catch (IOException | JSONException e) {
            // A JSONException can only come from building the body, and both kinds of failure give
            // result 2.
            e.printStackTrace();
            response = new AResponse(type, 2);
        }
    }

    @Override
    public void generateFailedResponse() {
        // Keeps the request's type, so a failed 706 check still answers as 706.
        response = new AResponse(getRequestType(), 2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The order must match the Parcel constructor: package name first, then key.
        dest.writeString(packageName);
        dest.writeString(key);
    }

    public static final Parcelable.Creator<StatusRequest> CREATOR = new Parcelable.Creator<StatusRequest>() {
        @Override
        public StatusRequest createFromParcel(Parcel source) {
            return new StatusRequest(source);
        }

        @Override
        public StatusRequest[] newArray(int size) {
            return new StatusRequest[size];
        }
    };
}
