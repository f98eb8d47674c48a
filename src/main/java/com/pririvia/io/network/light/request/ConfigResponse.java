/*
 * Parses the reply with parseStatus and keeps the full body only when the status is 1. The message
 * is kept for any status, so a refusal (3) still carries the server's reason.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config document as the server sent it, for the settings to apply.
 */
public class ConfigResponse extends BaseResponse {

    private String rawJson;
    private String message;

    public ConfigResponse(int resultCode) {
        // Always type 2, the type that ConfigRequest uses.
        super(2, resultCode);
    }

    public ConfigResponse(Parcel in) {
        super(in);
        rawJson = in.readString();
        message = in.readString();
    }

    @Override
    public void parseBody(String body) {
        try {
            JSONObject json = parseStatus(body);
            if (json != null) {
                message = json.optString("message", null);
                if (resultCode == 1) {
                    // The whole reply text is kept, not a parsed part of it.
                    rawJson = body;
                }
            }
        } catch (JSONException e) {
            // parseStatus has already set the code to 4 before throwing, so only printing the
            // trace is left.
            e.printStackTrace();
        }
    }

    public String getRawJson() {
        return rawJson;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(rawJson);
        dest.writeString(message);
    }

    public static final Parcelable.Creator<ConfigResponse> CREATOR = new Parcelable.Creator<ConfigResponse>() {
        @Override
        public ConfigResponse createFromParcel(Parcel source) {
            return new ConfigResponse(source);
        }

        @Override
        public ConfigResponse[] newArray(int size) {
            return new ConfigResponse[size];
        }
    };
}
