/*
 * Parses the login reply. Once parseStatus accepts the body, a result code of 3 yields a message,
 * and any other code yields a driver GUID and a carrier id. All three strings are written to a
 * Parcel in a fixed order, which the Parcel constructor reads back in the same order.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class LegoLoginResponse extends BaseResponse {

	private String driverGuid;
	private String carrierId;
	private String message;
	
	public LegoLoginResponse(int responseCode){
		super(8,responseCode);
	}
	
	public LegoLoginResponse(Parcel src){
		super(src);
		driverGuid = src.readString();
		carrierId = src.readString();
		message = src.readString();
	}
	
	@Override
	public void parseBody(String body){
		try {
			// When this is null, nothing more is read and all three fields keep their previous
			// values.
			JSONObject object = super.parseStatus(body);
			if(object != null){
				// status 3 carries a message instead of the driver data
				if(resultCode == 3){
					message = object.getString("message");
				}
				else {
					driverGuid = object.getString("driverGUID");
					// getString throws on a missing key, so a body with "driverGUID" but no
					// "carrierID" leaves driverGuid set and carrierId null.
					carrierId = object.getString("carrierID");
				}
			}
		} catch (JSONException e) {
			// A key error is only printed, so callers see whichever fields were read before it.
			e.printStackTrace();
		}
	}
	
	public String getDriverGuid(){
		return driverGuid;
	}
	
	public String getCarrierId(){
		return carrierId;
	}
	
	public String getMessage(){
		return message;
	}
	
	@Override
	public void writeToParcel(Parcel dest,int flags){
		super.writeToParcel(dest, flags);
		dest.writeString(driverGuid);
		dest.writeString(carrierId);
		dest.writeString(message);
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<LegoLoginResponse> CREATOR = new Parcelable.Creator(){
		public LegoLoginResponse parseParcel(Parcel source){
			return new LegoLoginResponse(source);
		}
		public Object createFromParcel(Parcel source){
			return parseParcel(source);
		}
		public LegoLoginResponse[] createArray(int size){
			return new LegoLoginResponse[size];
		}
		public Object[] newArray(int size){
			return createArray(size);
		}
	};
}
