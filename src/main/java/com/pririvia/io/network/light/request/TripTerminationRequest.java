/*
 * Posts a trip-termination payload as JSON to a URL the caller supplies, then stores a
 * TripTerminationResponse. The payload holds the installation id, trip id, request timestamp and a
 * list of location fixes. doRequest builds the JSON first, and a build failure gives code 4. A
 * transport error or a non-200 status gives code 2. A 200 body is read and parsed into a response
 * that starts at code -1. Fields cross a Parcel in the order installation id, trip id, timestamp
 * and url, then the location list as a typed list.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.v3.model.LocationDataItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripTerminationRequest extends BaseRequest {
    private int installationId;
    private long tripId;
    private long requestTimestamp;
    private ArrayList<LocationDataItem> locations;
    private String url;

    private final static String TAG = TripTerminationRequest.class.getCanonicalName();

    public TripTerminationRequest(int instId, long trip, long requestTs, ArrayList<LocationDataItem> locs, String urlWithToken) {
        super(16, 2, false, true);

        // Only the URL is checked. locs is stored as given, and toLocationsArray iterates it
        // later.
        if (urlWithToken == null) {
            throw new IllegalArgumentException("TripTermination url can't be null");
        }
        installationId = instId;
        tripId = trip;
        requestTimestamp = requestTs;
        locations = locs;
        url = urlWithToken;
    }

    public TripTerminationRequest(Parcel in) {
        super(in);
        installationId = in.readInt();
        tripId = in.readLong();
        requestTimestamp = in.readLong();
        url = in.readString();
        // readTypedList fills the list it is given, so a list must exist before the call.
        if (locations == null)
            locations = new ArrayList<LocationDataItem>();
        // The list is read last because writeToParcel writes it after the url.
        in.readTypedList(locations, LocationDataItem.CREATOR);

    }

    /**
     * Returns null only on a JSONException, and doRequest maps that to code 4. The result has the
     * form {"iid":…,"trip_id":…,"request_ts":…,"locations":[[…],…]}.
     */
    private String buildJson() {
        JSONObject sendData = new JSONObject();
        JSONArray jsonLocationArray;
        try {
            jsonLocationArray = toLocationsArray(locations);
            sendData.put("iid", installationId);
            sendData.put("trip_id", tripId);
            sendData.put("request_ts", requestTimestamp);
            sendData.put("locations", jsonLocationArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return sendData.toString();
    }

    /**
     * Each fix becomes a positional array [latitude, longitude, accuracy, altitude, timestamp], so
     * the receiver depends on this order. An empty list gives [].
     */
    private JSONArray toLocationsArray(ArrayList<LocationDataItem> locations) throws JSONException {
        JSONArray locationsJsonArray = new JSONArray();
        for (LocationDataItem locationItem : locations) {
            JSONArray locationJson = new JSONArray();
            locationJson.put(locationItem.getLatitude());
            locationJson.put(locationItem.getLongitude());
            locationJson.put(locationItem.getAccuracy());
            locationJson.put(locationItem.getAltitude());
            locationJson.put(locationItem.getTimestamp());
            locationsJsonArray.put(locationJson);

        }

        return locationsJsonArray;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(installationId);
        dest.writeLong(tripId);
        dest.writeLong(requestTimestamp);
        dest.writeString(url);
        // The location list is written last, matching the Parcel constructor.
        dest.writeTypedList(locations);
    }

    @Override
    public void doRequest() {
        String jsonString = buildJson();

        if (jsonString == null) {
            response = new TripTerminationResponse(4);
        } else {
            try {
                // upload posts through HttpUtils.post, with the listener deciding the stored
                // response.
                upload(url, jsonString, new HttpUtils.ResponseListener() {
                    @Override
                    public void onResponse(int code, InputStream in) {
                        if (code == HttpURLConnection.HTTP_OK) {
                            try {
                                String response = readResponse(in);
                                // The response starts at -1, and parseBody (through parseStatus)
                                // sets the final code.
                                TripTerminationRequest.this.response = new TripTerminationResponse(-1);
                                TripTerminationRequest.this.response.parseBody(response);
                            } catch (IOException e) {
                                e.printStackTrace();
                                response = new TripTerminationResponse(2);
                            }
                        } else {
                            response = new TripTerminationResponse(2);
                        }

                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                response = new TripTerminationResponse(2);
            }

        }
    }

    @Override
    protected void upload(String upload_url, String jsonString, HttpUtils.ResponseListener listener) throws IOException {
        HttpUtils.post(upload_url, 2000, 0, jsonString, listener);
    }

    @Override
    public boolean equals(Object o) {
        // Beyond super, only tripId is compared, so requests for the same trip with other
        // locations or urls are equal.
        if (super.equals(o)) {
            return ((TripTerminationRequest) o).tripId == this.tripId;
        }
        return false;
    }


    @Override
    public void generateFailedResponse() {
        response = new TripTerminationResponse(2);
    }

    public static final Parcelable.Creator<TripTerminationRequest> CREATOR = new Parcelable.Creator<TripTerminationRequest>() {

        @Override
        public TripTerminationRequest createFromParcel(Parcel source) {
            return new TripTerminationRequest(source);
        }

        @Override
        public TripTerminationRequest[] newArray(int size) {
            return new TripTerminationRequest[size];
        }

    };


}
