/*
 * Holds the result of the account registration: the id known before sending, plus the "id" the
 * server returned, read from a body whose status is first checked by the inherited parseStatus.
 * Only facebookId and accountId are written to a Parcel, in that order, and the Parcel constructor
 * reads them back in the same order.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FBRegResponse extends BaseResponse {

	public FBRegResponse(int responseCode, String facebookId) {
		super(1, responseCode);
		this.facebookId = facebookId;
	}

	public FBRegResponse(Parcel src) {
		super(src);
		facebookId = src.readString();
		accountId = src.readString();
	}

	/**
	 * Java runs these initialisers before the constructor body, so they do not reset the id that
	 * the constructor assigns.
	 */
	private String facebookId = null;
	private String accountId = null;
	private String rawResponse = null;

	@Override
	public void parseBody(String body) {
		try {
			JSONObject object = super.parseStatus(body);
			if (object != null) {
				accountId = object.getString("id");
				// This line runs only after "id" was read. A body without "id" throws first and
				// leaves both accountId and rawResponse unchanged.
				rawResponse = body;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public String getAccountId() {
		return accountId;
	}

	public String getFacebookId() {
		return facebookId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(facebookId);
		dest.writeString(accountId);
	}

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<FBRegResponse> CREATOR = new Parcelable.Creator() {
		public FBRegResponse parseParcel(Parcel source) {
			return new FBRegResponse(source);
		}

		public Object createFromParcel(Parcel source) {
			return parseParcel(source);
		}

		public FBRegResponse[] createArray(int size) {
			return new FBRegResponse[size];
		}

		public Object[] newArray(int size) {
			return createArray(size);
		}
	};

}
