/*
 * Fetches a listing page for this app's package with a GET and keeps the whole page text in a
 * MarketVersionResponse. The request holds no fields of its own, so parcelling writes and reads
 * only the base state. A 200 reply is read and passed to parseBody with code 1. Any other code, or
 * an I/O error, gives code 2, the same as generateFailedResponse.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class MarketVersionRequest extends BaseRequest {

	public static final String TAG = MarketVersionRequest.class.getCanonicalName();
	
	public MarketVersionRequest() {
		super(11, 1, false, true);
	}

	public MarketVersionRequest(Parcel src){
		super(src);
	}

	@Override
	public void doRequest() {
		// Appends "store/apps/details?id=", the package name and "&hl=en" directly to the market
		// URL with no separator. This runs outside the try, so the IOException catch covers only
		// the GET and its reply handling.
		String url = AppManager.getInstance().getState().getSettings().getMarketUrl()+"store/apps/details?id="+AppManager.getInstance().getContext().getPackageName()+"&hl=en";
		try {
			// Passes 2000 and 10000 as the two int arguments to HttpUtils.get.
			HttpUtils.get(url, 2000,10000, new HttpUtils.ResponseListener(){
				@Override
				public void onResponse(int responseCode, InputStream response) {
						if(responseCode != HttpURLConnection.HTTP_OK){
							MarketVersionRequest.this.response = new MarketVersionResponse(2);
						}
						else{
							try{
								String responseString = MarketVersionRequest.this.readResponse(response);
								// The success code is set to 1 before parseBody runs, not to the
								// -1 that the other requests here use.
								MarketVersionRequest.this.response = new MarketVersionResponse(1);
								MarketVersionRequest.this.response.parseBody(responseString);
							}catch(IOException ex){
								ex.printStackTrace();
								MarketVersionRequest.this.response = new MarketVersionResponse(2);
							}
						}
					}
				});
		} catch (IOException e) {
			e.printStackTrace();
			response = new MarketVersionResponse(2);
		}
	}
	
	@Override
	public void generateFailedResponse() {
		response =  new MarketVersionResponse(2);
		
	}
	
	@Override
	public void writeToParcel(Parcel dest,int flags){
		super.writeToParcel(dest, flags);
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<MarketVersionRequest> CREATOR = new Parcelable.Creator(){
		
		public MarketVersionRequest parseParcel(Parcel src){
			return new MarketVersionRequest(src);
		}
		public Object createFromParcel(Parcel src){
			return parseParcel(src);
		}
		public MarketVersionRequest[] createArray(int size){
			return new MarketVersionRequest[size];
		}
		public Object[] newArray(int size){
			return createArray(size);
		}
		
	};

}
