package com.pririvia.v3.model;

import com.google.a.a.b_2;

public class TripHint {
    /**
     * Leaves both title and tip null.
     */
    public TripHint() {

    }

    public TripHint(String title ,String tip) {
        this.title = title;
        this.tip = tip;
    }

    @b_2(a = "title")
    private String title;

    @b_2(a = "tip")
    private String tip;

    public String getTitle() {
        return title;
    }

    public String getTip() {
        return tip;
    }
}
