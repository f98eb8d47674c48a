/*
 * Registers an account from a JSON string passed in. buildPayload parses that string, wraps it
 * with device parameters and the session name, and remembers its "id" value; doRequest then
 * uploads the result to the configured URL. The reply becomes an FBRegResponse that carries the
 * remembered id. A payload that cannot be built gives code 4, and a transport error or non-200
 * reply gives code 2. Only the raw JSON string is written to a Parcel.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import json.map.JsonHelper;

import com.pririvia.app.AppManager;
import com.pririvia.app.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FBRegRequest extends BaseRequest {

	private static final String TAG = FBRegRequest.class.getCanonicalName();

	private String facebookJson = null;
	/**
	 * Set only by buildPayload, so it stays null until doRequest has run and the JSON held an "id"
	 * string; calling generateFailedResponse before that passes null to the response.
	 */
	private String facebookId = null;

	public FBRegRequest(String facebookJson) {
		super(1, 2, false, true);
		this.facebookJson = facebookJson;
	}

	public FBRegRequest(Parcel src) {
		super(src);
		facebookJson = src.readString();
	}

	private String buildPayload() {
		String result = null;
		if (facebookJson != null) {
			Map<String, Object> payload = new HashMap<String, Object>();
			try {
				JSONObject object = new JSONObject(facebookJson);
				payload.put("phoneData", DeviceInfo.buildParamMap());
				payload.put("format_ver",AppManager.getInstance().getState().getSession().getName());
				payload.put("facebook_info", object);
				// getString throws when "id" is absent, so a string such as {"name":"a"} parses
				// but still makes buildPayload return null, and doRequest then answers with code
				// 4.
				facebookId = object.getString("id");
			} catch (JSONException ex) {
				ex.printStackTrace();
				// result is still null here, so a malformed string, like a missing id, ends in
				// code 4 without any upload.
				return result;
			}
			result = JsonHelper.toJson(payload);

		}
		return result;
	}

	@Override
	public void generateFailedResponse() {
		response = new FBRegResponse(2, facebookId);
	}

	@Override
	public void doRequest() {
		String payload = buildPayload();
		if (payload == null) {
			response = new FBRegResponse(4, facebookId);
		} else {
			try {
				upload(AppManager.getInstance().getState().getSettings()
						.getFacebookUrl(), payload, new HttpUtils.ResponseListener() {
					@Override
					public void onResponse(int responseCode, InputStream response) {
						if (responseCode != HttpURLConnection.HTTP_OK) {
							FBRegRequest.this.response = new FBRegResponse(2,
									facebookId);
						} else {
							try {
								String resultJson = FBRegRequest.this.readResponse(response);
								// The response is created with -1 and then handed the body, so its
								// final state comes from parseBody.
								FBRegRequest.this.response = new FBRegResponse(-1, facebookId);
								FBRegRequest.this.response.parseBody(resultJson);
							} catch (IOException ex) {
								ex.printStackTrace();
								FBRegRequest.this.response = new FBRegResponse(
										2, facebookId);
							}
						}
					}
				});
			} catch (IOException ex) {
				ex.printStackTrace();
				response = new FBRegResponse(2, facebookId);
			}
		}
	}

	@Override
	public boolean equals(Object other) {
		boolean result = super.equals(other);
		if (!result) {
			return result;
		}
		// The cast runs only after super.equals has returned true. Equality then depends on the
		// raw JSON text, so the same content with different key order or spacing compares unequal.
		FBRegRequest fb = (FBRegRequest) other;
		return TextUtils.equals(fb.facebookJson, facebookJson);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(facebookJson);
	}

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<FBRegRequest> CREATOR = new Parcelable.Creator() {
		public FBRegRequest parseParcel(Parcel source) {
			return new FBRegRequest(source);
		}

		public Object createFromParcel(Parcel source) {
			return parseParcel(source);
		}

		public FBRegRequest[] createArray(int size) {
			return new FBRegRequest[size];
		}

		public Object[] newArray(int size) {
			return createArray(size);
		}
	};

}
