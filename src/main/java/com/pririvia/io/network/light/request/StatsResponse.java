/*
 * Parses the statistics reply. After the inherited parseStatus, the body is parsed again as a JSON
 * object. An optional message is logged at debug level, and an optional stats value is kept as
 * text. Only stats crosses a Parcel beyond the base fields.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.co.de.eng.EventLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsResponse extends BaseResponse {

    private String stats;

    public StatsResponse(int result) {
        super(701, result);
    }

    public StatsResponse(Parcel in) {
        super(in);
        stats = in.readString();
    }

    @Override
    public void parseBody(String body) {
        try {
            // The object parseStatus returns is discarded, and the body is parsed a second time. A
            // malformed body lands in the catch with stats left null.
            super.parseStatus(body);
            JSONObject inner = new JSONObject(body);
            if (inner.has("message")) {
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "stats mess:" + inner.get("message"));
            }
            if (inner.has("stats")) {
                // toString keeps an object or array as JSON text, and a number or string as its
                // plain string form.
                stats = inner.get("stats").toString();
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    public String getStats() {
        return stats;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(stats);
    }

    public static final Parcelable.Creator<StatsResponse> CREATOR = new Parcelable.Creator<StatsResponse>() {

        @Override
        public StatsResponse createFromParcel(Parcel source) {
            return new StatsResponse(source);
        }

        @Override
        public StatsResponse[] newArray(int size) {
            return new StatsResponse[size];
        }

    };
}
