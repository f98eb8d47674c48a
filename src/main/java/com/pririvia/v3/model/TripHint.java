/*
 * Title and tip text for a trip, stored by Gson; the no-argument constructor leaves both null.
 */
package com.pririvia.v3.model;

import com.google.gson.annotations.SerializedName;

public class TripHint {
    public TripHint() {

    }

    public TripHint(String title ,String tip) {
        this.title = title;
        this.tip = tip;
    }

    @SerializedName("title")
    private String title;

    @SerializedName("tip")
    private String tip;

    public String getTitle() {
        return title;
    }

    public String getTip() {
        return tip;
    }
}
