/*
 * Sends a command acknowledgement to the server as a PUT to a path built from the base URL, the
 * stored user id and the command id. The outcome is recorded as a SimpleStatusResponse in the
 * inherited response field. A 200 reply is read but its body is not parsed. Any other code, or an
 * I/O error while sending or reading, produces the same status pair that generateFailedResponse
 * builds. The command id is carried through a Parcel after the base fields.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class EndpointResultRequest extends BaseRequest {

	public final static String TAG = EndpointResultRequest.class.getCanonicalName();
	private long commandId;
	
	public EndpointResultRequest(long commandId){
		super(14,1,true, true);
		this.commandId = commandId;
	}
	public EndpointResultRequest(Parcel src){
		super(src);
		// Reads the command id after the base fields, matching the order in which writeToParcel
		// writes them.
		this.commandId = src.readLong();
	}
	
	@Override
	public boolean equals(Object obj){
		if (obj instanceof EndpointResultRequest ){
			EndpointResultRequest eReq = (EndpointResultRequest)obj;
			// Two requests match when their command ids match; no base field takes part in the
			// comparison.
			return (eReq.commandId == commandId);
		}
		return false;
	}
	
	@Override
	public void doRequest() {
		try {
			// No separator is added between the base URL and "end_point", so for command id 42 the
			// result is the base URL followed directly by "end_point/command_ack/<userId>/42".
			String urlString = AppManager.getInstance().getState().getSettings().getBaseUrl() + 
					"end_point/command_ack/" + 
					AppManager.getInstance().getState().getStore().getUserId() + "/"+ commandId;
			HttpUtils.put(urlString,5000, 5000,new HttpUtils.ResponseListener(){
				@Override
				public void onResponse(int responseCode, InputStream response) {
						if(responseCode != HttpURLConnection.HTTP_OK){
							EndpointResultRequest.this.response = new SimpleStatusResponse(14,2);
						}
						else{
							try{
								// The body is read only so that a read failure can be caught; its
								// text is thrown away, and a readable 200 reply alone sets (14,1).
								EndpointResultRequest.this.readResponse(response);
								EndpointResultRequest.this.response = new SimpleStatusResponse(14,1);
							}catch(IOException ex){
								ex.printStackTrace();
								EndpointResultRequest.this.response = new SimpleStatusResponse(14,2);
							}
						}
					}
				});
		} catch (IOException e) {
			e.printStackTrace();
			response = new SimpleStatusResponse(14,2);
		}
	}

	@Override
	public void generateFailedResponse() {
		response = new SimpleStatusResponse(14, 2);
	}
	
	@Override
	public void writeToParcel(Parcel dest,int flags){
		super.writeToParcel(dest, flags);
		dest.writeLong(commandId);
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<EndpointResultRequest> CREATOR = new Parcelable.Creator(){
		public EndpointResultRequest parseParcel(Parcel source){
			return new EndpointResultRequest(source);
		}
		public Object createFromParcel(Parcel source){
			return parseParcel(source);
		}
		public EndpointResultRequest[] createArray(int size){
			return new EndpointResultRequest[size];
		}
		public Object[] newArray(int size){
			return createArray(size);
		}
	};
}
