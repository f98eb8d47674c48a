/*
 * Wraps the reply of the version lookup. parseBody stores the entire body string unchanged as the
 * version and extracts nothing. Only the base fields are parcelled, so a copy rebuilt from a
 * Parcel has a null version.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

public class MarketVersionResponse extends BaseResponse {

	private String version;
	
	public MarketVersionResponse(int responseCode){
		super(11,responseCode);
	}
	
	public MarketVersionResponse(Parcel src){
		super(src);
	}
	
	@Override
	public void parseBody(String resultString){
		version = resultString;
	}
	
	public String getVersion(){
		return version;
	}
	
	@Override
	public void writeToParcel(Parcel dest,int flags){
		super.writeToParcel(dest, flags);
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<MarketVersionResponse> CREATOR = new Parcelable.Creator(){
		public MarketVersionResponse parseParcel(Parcel source){
			return new MarketVersionResponse(source);
		}
		public Object createFromParcel(Parcel source){
			return parseParcel(source);
		}
		public MarketVersionResponse[] createArray(int size){
			return new MarketVersionResponse[size];
		}
		public Object[] newArray(int size){
			return createArray(size);
		}
	};

}
