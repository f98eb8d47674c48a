/*
 * Interprets the tips server reply under base code 700, without calling parseStatus. parseBody
 * reads a numeric status, maps it to one of four states exposed by the is...Status methods, and
 * keeps either a message or a version with a tips JSON string. Fields default to 0 and empty
 * strings, and all four are parceled after the base state in a fixed order.
 */
package com.pririvia.bestdriver.io.light;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.io.network.light.request.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TipsResponse extends BaseResponse {
    private int status;
    private int version;
    private String tips = "";
    private String message = "";

    public TipsResponse(int resultCode) {
        super(700, resultCode);
    }

    public static final Parcelable.Creator<TipsResponse> CREATOR = new Parcelable.Creator<TipsResponse>() {
        @Override
        public TipsResponse createFromParcel(Parcel source) {
            return new TipsResponse(source);
        }

        @Override
        public TipsResponse[] newArray(int size) {
            return new TipsResponse[size];
        }
    };

    public TipsResponse(Parcel in) {
        super(in);
        status = in.readInt();
        version = in.readInt();
        tips = in.readString();
        message = in.readString();

    }

    @Override
    public void parseBody(String jsonContent) {
        try {
            // A body is parsed only when the response did not start as code 2 or 4 and has
            // content; TipsRequest creates it with -1 before calling this method.
            if (resultCode != 2 && resultCode != 4 && jsonContent != null) {
                JSONObject body = new JSONObject(jsonContent);
                status = body.getInt("status");
                // unknown statuses fall back to the message status
                if (status != 0
                        && status != 1
                        && status != 2
                        && status != 3) {
                    // For a server status of 7, the debug event is logged and status becomes 0, so
                    // the body must then carry a message key or the parse fails below.
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,
                            "Driving tips verions not changed, server_status = " + status);
                    status = 0;
                }
                // Result 1 is set before the fields are read, so a key missing after this point
                // has it replaced with 4 in the catch block.
                resultCode = 1;
                if (isMessageStatus())
                    message = body.getString("message");
                else if (isTipsStatus()) {
                    version = body.getInt("version");
                    tips = body.getString("tips");
                    // The tips string must itself parse as a JSON object. An empty or malformed
                    // one changes status to 2, while version and tips keep the values just read
                    // and resultCode stays 1.
                    if (!TextUtils.isEmpty(tips)) {
                        try {
                            new JSONObject(tips);
                        } catch (JSONException e) {
                            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,
                                    "Driving tips verions not changed because currepted " +
                                            "json from server");
                            status = 2;
                        }
                    } else {
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,
                                "Driving tips verions not changed because empty json from " +
                                        "server");
                        status = 2;
                    }
                }

            }
        } catch (JSONException e) {
            EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,
                    "Driving tips verions not changed, currepted json from server");
            // Any JSONException, whether from the outer body or from a missing status, message,
            // version or tips key, ends with code 4 and keeps whatever fields were set before it.
            resultCode = 4;
            e.printStackTrace();
        }

    }

    public boolean isMessageStatus() {
        return status == 0;
    }

    public boolean isTipsStatus() {
        return status == 1;
    }

    public boolean isEmptyStatus() {
        return status == 2;
    }

    public boolean isUnchangedStatus() {
        return status == 3;
    }

    public int getVersion() {
        return version;
    }

    public String getTips() {
        return tips;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(status);
        dest.writeInt(version);
        dest.writeString(tips);
        dest.writeString(message);
    }
}
