/*
 * Holds the result of a registration: a device id, a config id, an optional carrier id and config
 * group taken from an enrollmentData object, and the raw reply text. parseBody relies on the
 * inherited parseStatus, which hands back the parsed object or null. When it returns null, nothing
 * else is read. Every field crosses a Parcel in one fixed order.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterResponse extends BaseResponse {

    private String id;
    private int configId;
    private String rawResponse = "";
    private String carrierId;
    private String configGroup;


    public RegisterResponse(int result) {
        super(3, result);
    }

    public RegisterResponse(Parcel in) {
        super(in);
        id = in.readString();
        configId = in.readInt();
        carrierId = in.readString();
        configGroup = in.readString();
        rawResponse = in.readString();
    }

    @Override
    public void parseBody(String body) {

        try {
            // On a null result all fields keep their defaults: null strings, configId 0 and
            // rawResponse "".
            JSONObject inner = super.parseStatus(body);

            if (inner == null)
                return;

            // "id" and "configID" are required. If one is missing, the catch only prints the
            // error, so id may already be set while configId stays 0 and rawResponse stays "".
            id = inner.getString("id");
            configId = inner.getInt("configID");

            // enrollmentData and both of its keys are optional. Each one that is absent leaves its
            // field null.
            if (inner.has("enrollmentData")) {
                JSONObject enrollmentData = inner.getJSONObject("enrollmentData");
                if (enrollmentData.has("carrierID")) {
                    carrierId = enrollmentData.getString("carrierID");
                }
                if (enrollmentData.has("configGroup")) {
                    configGroup = enrollmentData.getString("configGroup");
                }
            }

            // The body is kept only after both required keys have parsed.
            rawResponse = body;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCarrierId() {
        return carrierId;
    }

    public String getConfigGroup() {
        return configGroup;
    }

    public String getId() {
        return id;
    }

    public int getConfigId() {
        return configId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order (id, configId, carrierId, configGroup, rawResponse) must match the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeInt(configId);
        dest.writeString(carrierId);
        dest.writeString(configGroup);
        dest.writeString(rawResponse);

    }

    public static final Parcelable.Creator<RegisterResponse> CREATOR = new Parcelable.Creator<RegisterResponse>() {

        @Override
        public RegisterResponse createFromParcel(Parcel source) {
            return new RegisterResponse(source);
        }

        @Override
        public RegisterResponse[] newArray(int size) {
            return new RegisterResponse[size];
        }

    };
}
