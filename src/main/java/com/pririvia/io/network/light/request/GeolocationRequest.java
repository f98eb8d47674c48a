/*
 * Uploads a location JSON string to the configured geolocation URL through the inherited upload,
 * wrapped with device parameters and the session name. buildPayload decides whether anything is
 * sent: a null or unparsable string ends in status 4 with no network call. A 200 reply is parsed
 * into a SimpleStatusResponse. A non-200 code or an I/O error gives status 2, the same as
 * generateFailedResponse. Only the location string is parcelled.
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

public class GeolocationRequest extends BaseRequest {

	private static final String TAG = GeolocationRequest.class.getCanonicalName();

	private String locationJson = null;
	
	public GeolocationRequest(String locationJson){
		super(4,1,false, true);
		this.locationJson = locationJson;
	}
	
	public GeolocationRequest(Parcel src){
		super(src);
		locationJson = src.readString();
	}
	
	private String buildPayload(){
		String result = null;
		// A null location skips the map entirely, and the method returns null.
		if(locationJson != null){
			Map<String,Object> payload = new HashMap<String,Object>();
			try {
				// The string is parsed first, so a malformed one throws before any entries are
				// added and the method returns null.
				JSONObject object = new JSONObject(locationJson);
				payload.put("phoneData", DeviceInfo.buildParamMap());
				payload.put("format_ver",AppManager.getInstance().getState().getSession().getName());
				// The location is stored as a parsed JSONObject rather than as the raw string.
				payload.put("geoLocationData", object);
			} catch (JSONException ex) {
				ex.printStackTrace();
				return result;
			}
				result = JsonHelper.toJson(payload);
				
		}
		return result;
	}

	@Override
	public void generateFailedResponse() {
		response = new SimpleStatusResponse(4,2);
	}


	@Override
	public void doRequest() {
		String payload = buildPayload();
		if(payload == null){
			response = new SimpleStatusResponse(4,4);
		}
		else {
			try {
				upload(AppManager.getInstance().getState().getSettings().getGeolocationUrl(), payload, new HttpUtils.ResponseListener(){

					@Override
					public void onResponse(int responseCode, InputStream response) {
						if(responseCode != HttpURLConnection.HTTP_OK){
							GeolocationRequest.this.response = new SimpleStatusResponse(4,2);
						}else {
							try {
								String responseString = GeolocationRequest.this.readResponse(response);
								// The response starts with -1 and takes its final state from
								// parseBody on the reply text.
								GeolocationRequest.this.response = new SimpleStatusResponse(4,-1);
								GeolocationRequest.this.response.parseBody(responseString);
							} catch (IOException ex) {
								ex.printStackTrace();
								GeolocationRequest.this.response = new SimpleStatusResponse(4,2);
							}
						}
					}
				});
			} catch (IOException ex) {
				ex.printStackTrace();
				response = new SimpleStatusResponse(4,2);
			}
		}
	}

	@Override
	public boolean equals(Object other) {
		boolean result = super.equals(other);
		if (!result) {
			return result;
		}
		GeolocationRequest geo = (GeolocationRequest) other;
		// This compares the raw JSON text, so the same location written with different spacing or
		// key order compares unequal.
		return TextUtils.equals(geo.locationJson, locationJson);
	}
	
	@Override
	public void writeToParcel(Parcel dest,int flags){
		super.writeToParcel(dest, flags);
		dest.writeString(locationJson);
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<GeolocationRequest> CREATOR = new Parcelable.Creator(){
		public GeolocationRequest parseParcel(Parcel source){
			return new GeolocationRequest(source);
		}
		public Object createFromParcel(Parcel source){
			return parseParcel(source);
		}
		public GeolocationRequest[] createArray(int size){
			return new GeolocationRequest[size];
		}
		public Object[] newArray(int size){
			return createArray(size);
		}
	};

}
