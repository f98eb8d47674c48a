/*
 * Sends a device token and a user id as a JSON POST to the configured token-update URL, then turns
 * the reply into a SimpleStatusResponse. doRequest builds the payload, checks the URL and uploads
 * through this class's own upload override. A 200 reply is passed to parseBody; a non-200 code, an
 * I/O error or a missing URL gives status 2; a null payload gives 4. Both the token and the user
 * id are carried through a Parcel.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import json.map.JsonHelper;

import com.pririvia.app.AppManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class GCMUploadRequest extends BaseRequest {

	public final static String TAG = GCMUploadRequest.class.getCanonicalName();

	private String deviceToken;
	private int userId;
	
	public GCMUploadRequest(String deviceToken,int userId) {
		super(12, 1, true, true);
		this.deviceToken = deviceToken;
		this.userId = userId;
	}
	
	public GCMUploadRequest(Parcel src){
		super(src);
		deviceToken = src.readString();
		userId = src.readInt();
	}
	
	@Override
	protected void upload(String url,String payload,HttpUtils.ResponseListener listener) throws IOException{
		HttpUtils.post(url, 2000,2000, payload, listener);
	}

	@Override
	public void doRequest() {
		String payload = buildPayload();
		if(payload==null){
			response = new SimpleStatusResponse(12,4);
		}
		else{
			try {
				String url = AppManager.getInstance().getState().getSettings().getDeviceTokenUpdateUrl();
				// A null or empty URL means nothing is sent, and the request answers with the same
				// status as generateFailedResponse.
				if(TextUtils.isEmpty(url)){
					response = new SimpleStatusResponse(12,2);
				}
				else{
					upload(url, payload,new HttpUtils.ResponseListener(){
						@Override
						public void onResponse(int responseCode, InputStream response) {
							if(responseCode != HttpURLConnection.HTTP_OK){
								GCMUploadRequest.this.response = new SimpleStatusResponse(12,2);
							}
							else{
								try{
									String responseString = GCMUploadRequest.this.readResponse(response);
									// The response starts with -1 and takes its final state from
									// parseBody on the reply text.
									GCMUploadRequest.this.response = new SimpleStatusResponse(12,-1);
									GCMUploadRequest.this.response.parseBody(responseString);
								}catch(IOException ex){
									ex.printStackTrace();
									GCMUploadRequest.this.response = new SimpleStatusResponse(12,2);
								}
							}
						}
						});
				}
			} catch (IOException e) {
				e.printStackTrace();
				response = new SimpleStatusResponse(12,2);
			}
		}
	}

	private String buildPayload(){
		String result = null;
		Map<String,Object> payload = new HashMap<String,Object>();
		payload.put("deviceToken", deviceToken);
		// For token "t" and user 7, the map holds deviceToken "t", id 7 and OS "Android" before
		// JsonHelper serialises it.
		payload.put("id", userId);
		payload.put("OS", "Android");
		result = JsonHelper.toJson(payload);
		return result;
	}
	
	@Override
	public boolean equals(Object other){
		boolean result = super.equals(other);
		if(!result){
			return result;
		}
		GCMUploadRequest token = (GCMUploadRequest)other;
		// userId plays no part in equality.
		return TextUtils.equals(token.deviceToken, deviceToken);
	}
	
	@Override
	public void generateFailedResponse() {
		response = new SimpleStatusResponse(12, 2);
	}
	
	@Override
	public void writeToParcel(Parcel dest,int flags){
		super.writeToParcel(dest, flags);
		dest.writeString(deviceToken);
		dest.writeInt(userId);
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<GCMUploadRequest> CREATOR = new Parcelable.Creator(){
		public GCMUploadRequest parseParcel(Parcel source){
			return new GCMUploadRequest(source);
		}
		public Object createFromParcel(Parcel source){
			return parseParcel(source);
		}
		public GCMUploadRequest[] createArray(int size){
			return new GCMUploadRequest[size];
		}
		public Object[] newArray(int size){
			return createArray(size);
		}
	};
}
