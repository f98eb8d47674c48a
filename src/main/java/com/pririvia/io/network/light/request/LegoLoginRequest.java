/*
 * Sends a phone number and a verification code as JSON to a URL fixed when the request is built,
 * and turns the reply into a LegoLoginResponse. The two strings and the URL are written to a
 * Parcel in the order phone number, code, URL. doRequest builds the payload and posts it through
 * this class's upload override. It sets code 4 when no payload can be built and code 2 on a
 * transport error or non-200 reply; otherwise it sets -1 and then calls parseBody.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LegoLoginRequest extends BaseRequest{

	private static final String TAG = LegoLoginRequest.class.getCanonicalName();
	
	private String phoneNumber;
	private String verificationCode;
	/**
	 * Protected, so subclasses can read or replace the target URL. The public constructor refuses
	 * null, but the Parcel constructor accepts whatever was written.
	 */
	protected String regUrl;
	
	public LegoLoginRequest(String phoneNumber,String verificationCode,String regUrl){
		super(8,0,false,true);
		if(regUrl == null){
			// This check runs after super(...), because Java requires the superclass call first,
			// and it throws before any field is assigned.
			throw new IllegalArgumentException("reg url can't be null");
		}
		this.phoneNumber = phoneNumber;
		this.verificationCode = verificationCode;
		this.regUrl = regUrl;
	}
	
	public LegoLoginRequest(Parcel src){
		super(src);
		phoneNumber = src.readString();
		verificationCode = src.readString();
		// Read in the same order that writeToParcel uses: phone number, code, URL.
		regUrl = src.readString();
	}
	
	
	protected String buildPayload(){
		JSONObject payload = new JSONObject();
		
		try {
			// In org.json, put with a null value removes the key, so a null phone number or code
			// leaves that key out instead of failing.
			payload.put("phoneNumber", phoneNumber);
			payload.put("code", verificationCode);
		} catch (JSONException e) {
			e.printStackTrace();
			// Reached only if put throws; doRequest then answers with code 4.
			return null;
		}
		return payload.toString();
	}
	
	@Override
	public void generateFailedResponse() {
		response = new LegoLoginResponse(2);
	}
	
	@Override
	public void doRequest() {
		String payload = buildPayload();
		if(payload==null){
			response = new LegoLoginResponse(4);
		}
		else {
			try {
				upload(regUrl, payload, new HttpUtils.ResponseListener(){
					@Override
					public void onResponse(int responseCode, InputStream response) {
						if(responseCode != HttpURLConnection.HTTP_OK){
							LegoLoginRequest.this.response = new LegoLoginResponse(2);
						}else {
							try {
								String responseString = LegoLoginRequest.this.readResponse(response);
								LegoLoginRequest.this.response = new LegoLoginResponse(-1);
								LegoLoginRequest.this.response.parseBody(responseString);
							} catch (IOException ex) {
								ex.printStackTrace();
								LegoLoginRequest.this.response = new LegoLoginResponse(2);
							}
						}
					}
				});
			} catch (IOException ex) {
				ex.printStackTrace();
				response = new LegoLoginResponse(2);
			}
		}
	}

	@Override
	protected void upload(String url,String payload,HttpUtils.ResponseListener listener) throws IOException{
		// Posts directly through HttpUtils.post, passing 2000 and 0 as the two int arguments
		// instead of using the inherited upload.
		HttpUtils.post(url, 2000,0, payload, listener);
	}
	
	@Override
	public boolean equals(Object other) {
		boolean result = super.equals(other);
		if (!result) {
			return result;
		}
		// Only phoneNumber decides equality; the code and URL are ignored.
		LegoLoginRequest phone = (LegoLoginRequest) other;
		return TextUtils.equals(phone.phoneNumber, phoneNumber);
	}
	
	@Override
	public void writeToParcel(Parcel dest,int flags){
		super.writeToParcel(dest, flags);
		dest.writeString(phoneNumber);
		dest.writeString(verificationCode);
		dest.writeString(regUrl);
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<LegoLoginRequest> CREATOR = new Parcelable.Creator(){
		public LegoLoginRequest parseParcel(Parcel source){
			return new LegoLoginRequest(source);
		}
		public Object createFromParcel(Parcel source){
			return parseParcel(source);
		}
		public LegoLoginRequest[] createArray(int size){
			return new LegoLoginRequest[size];
		}
		public Object[] newArray(int size){
			return createArray(size);
		}
	};
}
