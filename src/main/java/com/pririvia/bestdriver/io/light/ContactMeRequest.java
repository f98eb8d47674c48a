/*
 * Sends a contact-me form to the server as one JSON upload and turns the outcome into a
 * SimpleStatusResponse. The constructor stores the form fields and the URL. Later doRequest builds
 * the body with buildRequestBody, uploads it and sets the inherited response field from inside the
 * upload listener. The Parcel constructor and writeToParcel carry the pending request as a
 * Parcelable, using one fixed field order.
 */
package com.pririvia.bestdriver.io.light;

import android.os.Parcel;
import android.os.Parcelable;

import json.map.JsonHelper;

import com.pririvia.app.AppManager;
import com.pririvia.app.DeviceInfo;
import com.pririvia.io.network.light.request.BaseRequest;
import com.pririvia.io.network.light.request.HttpUtils;
import com.pririvia.io.network.light.request.SimpleStatusResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactMeRequest extends BaseRequest {
    private static final String TAG = ContactMeRequest.class.getCanonicalName();

    private String description;
    private String name = "";
    private String insuranceCompany = "";
    private String phoneNumber = "";
    private String url;
    private String email = "";

    public ContactMeRequest(String phoneNumber, String name, String insuranceCompany,
                            String email, String message, String url) {
        // The first argument, 10, is the same value every SimpleStatusResponse created by this
        // class carries.
        super(10, 2, true, false);
        this.description = message;
        this.phoneNumber = phoneNumber;
        this.insuranceCompany = insuranceCompany;
        this.name = name;
        this.url = url;
        this.email = email;
    }

    public static final Parcelable.Creator<ContactMeRequest> CREATOR = new Parcelable.Creator<ContactMeRequest>() {
        @Override
        public ContactMeRequest createFromParcel(Parcel source) {
            return new ContactMeRequest(source);
        }

        @Override
        public ContactMeRequest[] newArray(int size) {
            return new ContactMeRequest[size];
        }
    };

    /**
     * Fields must be read in exactly the order writeToParcel writes them, after the base state;
     * swapping two reads would silently put, say, the name into insuranceCompany.
     */
    public ContactMeRequest(Parcel in) {
        super(in);
        description = in.readString();
        name = in.readString();
        insuranceCompany = in.readString();
        phoneNumber = in.readString();
        url = in.readString();
        email = in.readString();
    }

    /**
     * Returns null when description or url is null, which doRequest turns into result code 4 with
     * no network call. Otherwise it wraps device data from DeviceInfo, the session name as
     * format_ver, and the form fields as a nested JSON object under message.
     */
    private String buildRequestBody() {
        if (description != null && url != null) {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("phoneData", DeviceInfo.buildParamMap());
            params.put("format_ver", AppManager.getInstance().getState().getSession().getName());

            JSONObject jsonFormattedMessage = new JSONObject();
            // JSONObject.put drops a key whose value is null, so a null name, email or other field
            // is simply absent from message rather than sent as null.
            try {
                jsonFormattedMessage.put("name", name);
                jsonFormattedMessage.put("insuranceCompany", insuranceCompany);
                jsonFormattedMessage.put("phoneNumber", phoneNumber);
                jsonFormattedMessage.put("email", email);
                jsonFormattedMessage.put("description", description);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("message", jsonFormattedMessage);


            return JsonHelper.toJson(params);
        } else
            return null;
    }

    @Override
    public void generateFailedResponse() {
        response = new SimpleStatusResponse(10, 2);
    }

    @Override
    public void doRequest() {
        String requestJsonBody = buildRequestBody();
        // Every path sets response: 4 for no body, 2 for an upload exception, a non-200 status or
        // an unreadable stream, and -1 followed by parseBody for a 200 reply.
        if (requestJsonBody == null)
            response = new SimpleStatusResponse(10, 4);
        else {
            try {
                upload(url, requestJsonBody, new HttpUtils.ResponseListener() {
                    @Override
                    public void onResponse(int responseCode, InputStream responseStream) {
                        if (responseCode != HttpURLConnection.HTTP_OK) {

                            response = new SimpleStatusResponse(10, 2);
                        } else {
                            try {
                                String responseMessage = readResponse(responseStream);
                                // The response starts at -1, and parseBody then sets the final
                                // result from the server's JSON.
                                response = new SimpleStatusResponse(10, -1);
                                response.parseBody(responseMessage);
                            } catch (IOException e) {
                                e.printStackTrace();
                                response = new SimpleStatusResponse(10, 2);
                            }
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                response = new SimpleStatusResponse(10, 2);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base state is written first, then the six strings follow in the order the Parcel
        // constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(description);
        dest.writeString(name);
        dest.writeString(insuranceCompany);
        dest.writeString(phoneNumber);
        dest.writeString(url);
        dest.writeString(email);
    }
}
