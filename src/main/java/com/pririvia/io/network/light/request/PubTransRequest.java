/*
 * Posts the stored user id, plus the session's JSON form when one is available, to the server's
 * trip-types URL, and wraps the reply in a PubTransResponse. doRequest builds the payload, checks
 * that a URL is configured, then uploads through this class's POST-based upload. At several
 * failure points it also reports a debug event through EventLogger. The request holds no fields of
 * its own, so only the base state is parcelled.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import json.map.JsonHelper;

import com.pririvia.app.AppManager;
import com.pririvia.co.de.eng.EventLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PubTransRequest extends BaseRequest {

	private static final String TAG = PubTransRequest.class.getCanonicalName();
	
	public PubTransRequest() {
		super(704,2,false, true);
	}

	public PubTransRequest(Parcel src){
		super(src);
	}
	
	/**
	 * With user id 12 and a session whose toJson returns null, the payload holds only "iid": 12; a
	 * non-null session adds its JSON under "driverData".
	 */
	private String buildPayload(){
		String result = null;
		try {
			JSONObject object = new JSONObject();
			object.put("iid", AppManager.getInstance().getState().getStore().getUserId());
			JSONObject driverData = AppManager.getInstance().getState().getSession().toJson();
			if(driverData!=null){
				object.put("driverData", driverData);
			}
			result = JsonHelper.toJson(object);
			
			} catch (JSONException ex) {
			ex.printStackTrace();
			// A JSONException from put returns null here, which doRequest turns into code 4.
			return null;
		}
			return result;
	}
	
	
	@Override
	public void generateFailedResponse() {
		response = new PubTransResponse(2);
	}

	@Override
	public void doRequest() {
		String payload = buildPayload();
		if(payload == null){
			response = new PubTransResponse(4);
		}
		else {
			try {
				String url = AppManager.getInstance().getState().getSettings().getServerTripTypesUrl();
				// Only null is checked here; an empty string goes on to upload.
				if(url == null) {
					EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "trip types: no URL found for system flagging ");
					// Logs a debug event first, then sets the same code-2 response used by the
					// other failure paths.
					generateFailedResponse();
				} else {
					upload(url, payload, new HttpUtils.ResponseListener(){
	
						@Override
						public void onResponse(int responseCode, InputStream response) {
							if(responseCode != HttpURLConnection.HTTP_OK){
								PubTransRequest.this.response = new PubTransResponse(2);
							}else {
								try {
									String responseString = PubTransRequest.this.readResponse(response);
									// The response starts with -1 and takes its final state from
									// parseBody on the reply text.
									PubTransRequest.this.response = new PubTransResponse(-1);
									PubTransRequest.this.response.parseBody(responseString);
								} catch (IOException ex) {
									ex.printStackTrace();
									EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "trip types: failed; error:" + ex.getMessage());
									PubTransRequest.this.response = new PubTransResponse(2);
								}
							}
						}
					});
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "trip types: failed; error:"+ex.getMessage());
				response = new PubTransResponse(2);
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
	public void writeToParcel(Parcel dest,int flags){
		super.writeToParcel(dest, flags);
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<PubTransRequest> CREATOR = new Parcelable.Creator(){
		public PubTransRequest parseParcel(Parcel source){
			return new PubTransRequest(source);
		}
		public Object createFromParcel(Parcel source){
			return parseParcel(source);
		}
		public PubTransRequest[] createArray(int size){
			return new PubTransRequest[size];
		}
		public Object[] newArray(int size){
			return createArray(size);
		}
	};

}
