/*
 * Pending trip-type updates keyed by trip start time, emitted as a JSON array.
 */
package com.pririvia.v3.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripUpdateQueue {
    @SerializedName("updates")
    private HashMap<Long, Integer> pendingUpdates;

    public boolean isEmpty(){
        // True for both a null map and an empty map.
        if (pendingUpdates == null || pendingUpdates.size() == 0){
            return true;
        } else {
            return false;
        }
    }

    public synchronized JSONArray toJsonArray() {
        JSONArray ja =  new JSONArray();
        try {
            // Needs a non-null map, so check isEmpty first. Each entry becomes {startTimeTS,
            // tripType} in HashMap order; on JSONException, the array built so far is returned.
            for(long key : pendingUpdates.keySet()) {
                JSONObject jo = new JSONObject();
                jo.put("startTimeTS", key);
                jo.put("tripType", pendingUpdates.get(key));
                ja.put(jo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ja;
    }
}
