/*
 * Posts a JSON body to the config address holding the config id and version, the user id, the
 * device's parameter map and the session's name as format_ver, then turns the reply into a
 * ConfigResponse. Every failure path leaves a response with result 2: a reply other than 200, a
 * failed read of the body, or a failed post.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppManager;
import com.pririvia.app.DeviceInfo;

import json.map.JsonHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the config document of the given config id and version.
 */
public class ConfigRequest extends BaseRequest {

    private final int configId;
    private final int configVersion;

    public ConfigRequest(int configId, int configVersion) {
        // Type 2, which ConfigResponse also uses; two retries, not urgent, unique.
        super(2, 2, false, true);
        this.configId = configId;
        this.configVersion = configVersion;
    }

    public ConfigRequest(Parcel in) {
        super(in);
        configId = in.readInt();
        configVersion = in.readInt();
    }

    @Override
    public void doRequest() {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("configID", configId);
        body.put("configVersion", configVersion);
        body.put("id", AppManager.getInstance().getState().getStore().getUserId());
        body.put("phoneData", DeviceInfo.buildParamMap());
        body.put("format_ver", AppManager.getInstance().getState().getSession().getName());
        try {
            HttpUtils.post(AppManager.getInstance().getState().getSettings().getConfigUrl(), 5000, 10000,
                    JsonHelper.toJson(body), new HttpUtils.ResponseListener() {
                        @Override
                        public void onResponse(int code, InputStream in) {
                            if (code != HttpURLConnection.HTTP_OK) {
                                // A reply other than 200 is treated as a network failure (2), and
                                // the body is not read.
                                response = new ConfigResponse(2);
                                return;
                            }
                            try {
                                // Starts at -1 so that an unparsed reply differs from a failed
                                // one; parseBody then sets the final code.
                                response = new ConfigResponse(-1);
                                response.parseBody(readResponse(in));
                            } catch (IOException e) {
                                response = new ConfigResponse(2);
                            }
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
            // The post itself failed, so the listener never set a response.
            response = new ConfigResponse(2);
        }
    }

    @Override
    public void generateFailedResponse() {
        // LightRequest calls this when doRequest left no response, for example when the listener
        // was never called.
        response = new ConfigResponse(2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, matching the order in which the Parcel constructor reads
        // them.
        dest.writeInt(configId);
        dest.writeInt(configVersion);
    }

    public static final Parcelable.Creator<ConfigRequest> CREATOR = new Parcelable.Creator<ConfigRequest>() {
        @Override
        public ConfigRequest createFromParcel(Parcel source) {
            return new ConfigRequest(source);
        }

        @Override
        public ConfigRequest[] newArray(int size) {
            return new ConfigRequest[size];
        }
    };
}
