package com.pririvia.sdk.json;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class ModificationStamp {
    @SerializedName("modification_date")
    public long modificationDate;

    /**
     * Returns null for a null or empty string, and also when fromJson throws JsonSyntaxException; that exception is
     * printed, not rethrown.
     */
    public static ModificationStamp parse(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return (new Gson()).fromJson(json, ModificationStamp.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String toJson(Gson gson) {
        return gson.toJson(this);
    }

    /**
     * Equal only to another ModificationStamp whose modificationDate matches.
     */
    @Override
    public boolean equals(Object other) {
        return other != null && other instanceof ModificationStamp && ((ModificationStamp) other).modificationDate == modificationDate;
    }
}
