/*
 * Uploads queued trip data as one JSON payload and records the outcome as a SimpleStatusResponse.
 * The constructor turns the queue into a JSON string, which is the only state the class keeps and
 * the only field it adds to a Parcel. doRequest later wraps that string with device parameters and
 * the session name and posts it to the trip types URL from settings. The result is status 4 when
 * no payload can be built, 2 for an IOException or a non-200 reply, and -1 with the parsed body on
 * success.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import json.map.JsonHelper;

import com.pririvia.app.AppManager;
import com.pririvia.app.DeviceInfo;
import com.pririvia.v3.model.TripUpdateQueue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class TripUpdateRequest extends BaseRequest {

	public static final String TAG = TripUpdateRequest.class.getCanonicalName();

	/**
	 * Kept as a string so that it can be written to a Parcel; buildPayload parses it back.
	 */
	private String tripJson;

	public TripUpdateRequest(TripUpdateQueue tripUpdateQueue) {
		super(7, 1, false, true);

		JSONArray tripData = tripUpdateQueue.toJsonArray();
		
		String json = tripData.toString();
		tripJson = json;
	}

	@Override
	public void doRequest() {
		// A null payload means tripJson was null or could not be parsed.
		String uploadPayload = buildPayload();
		if (uploadPayload == null) {
			response = new SimpleStatusResponse(7, 4);
		} 
		else {
			try {
				final String targetUrl = AppManager.getInstance().getState().getSettings().getTripTypesUrl();
				upload(targetUrl, uploadPayload, new HttpUtils.ResponseListener() {

					@Override
					public void onResponse(int code, InputStream inputStream) {
						// Only HTTP 200 counts as success; other 2xx codes get the same status as
						// failures.
						if (code != HttpURLConnection.HTTP_OK) {
							response = new SimpleStatusResponse(7, 2);
						}
						else {
							String body;
							try {
								body = readResponse(inputStream);
								// The body has already been read in full by this point, so
								// parseBody works on a complete string.
								response = new SimpleStatusResponse(7, -1);
								response.parseBody(body);
							} catch (IOException e) {
								e.printStackTrace();
								response = new SimpleStatusResponse(7, 2);
							}
						}
					}
				});
			}
			catch (IOException e) {
				e.printStackTrace();
				response = new SimpleStatusResponse(7, 2);
			}
		}
	}

	private String buildPayload() {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		JSONArray valueJsonArray;

		if (tripJson != null) {
			try {
				// Parsing the string back into a JSONArray embeds the trips as an array rather
				// than as a quoted string in the payload.
				valueJsonArray = new JSONArray(tripJson);
				
				dataMap.put("phoneData", DeviceInfo.buildParamMap());
				dataMap.put("format_ver", AppManager.getInstance().getState().getSession().getName());
				dataMap.put("tripTypes", valueJsonArray);
				
				return JsonHelper.toJson(dataMap);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	@Override
	public void generateFailedResponse() {
		response = new SimpleStatusResponse(7, 2);
	}

	/**
	 * tripJson is written after the superclass's fields, and the Parcel constructor reads it in
	 * the same order, so the two must stay in step.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(tripJson);
	}

	public TripUpdateRequest(Parcel from) {
		super(from);
		tripJson = from.readString();
	}

	/**
	 * createFromParcel uses the Parcel constructor, and newArray delegates to the typed array
	 * helper.
	 */
	public static final Parcelable.Creator<TripUpdateRequest> CREATOR = new Parcelable.Creator<TripUpdateRequest>() {
		public TripUpdateRequest createFromParcel(Parcel in) {
			return new TripUpdateRequest(in);
		}

		public TripUpdateRequest[] newTripUpdateRequestArray(int size) {
			return new TripUpdateRequest[size];
		}

		@Override
		public TripUpdateRequest[] newArray(int size) {
			return newTripUpdateRequestArray(size);
		}
	};
}
