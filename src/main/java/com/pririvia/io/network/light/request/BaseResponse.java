/*
 * Subclasses set resultCode while they parse the body, and the request type ties each response
 * back to the request that made it.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer. resultCode: -1 not parsed yet, 1 success, 2 network failure or a reply other
 * than 200, 3 the server refused (its "message" says why), 4 the request or the reply was bad.
 */
public abstract class BaseResponse implements Parcelable {

    private final int requestType;
    protected int resultCode;

    public BaseResponse(int requestType, int resultCode) {
        this.requestType = requestType;
        this.resultCode = resultCode;
    }

    public BaseResponse(Parcel in) {
        requestType = in.readInt();
        resultCode = in.readInt();
    }

    public abstract void parseBody(String body);

    /**
     * Reads "status" from the reply: 1 is success, any other status a refusal (3). Returns the
     * reply object, or null when the request already failed or there is no body. A reply that is
     * not a JSON object with a status gives 4 and the exception.
     */
    protected JSONObject parseStatus(String body) throws JSONException {
        // Skips parsing for a response that has already failed or has no body, and leaves its code
        // unchanged.
        if (resultCode == 2 || resultCode == 4 || body == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(body);
            // Example: {"status":1} gives 1, {"status":0,"message":"..."} gives 3, and a body with
            // no integer status throws and gives 4.
            resultCode = json.getInt("status") == 1 ? 1 : 3;
            return json;
        } catch (JSONException e) {
            resultCode = 4;
            throw e;
        }
    }

    public int getRequestType() {
        return requestType;
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these two values back in this order, before any subclass
        // fields.
        dest.writeInt(requestType);
        dest.writeInt(resultCode);
    }
}
