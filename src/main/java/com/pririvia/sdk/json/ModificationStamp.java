package com.pririvia.sdk.json;

import android.text.TextUtils;

import com.google.a.a.b_2;
import com.google.a.f;
import com.google.a.t;

public class ModificationStamp {
    @b_2(a = "modification_date")
    public long modificationDate;

    /**
     * Returns null for a null or empty string, and also when f.a throws t; that exception is
     * printed, not rethrown.
     */
    public static ModificationStamp parse(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return (new f()).a(json, ModificationStamp.class);
            } catch (t e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String toJson(f gson) {
        return gson.a(this);
    }

    /**
     * Equal only to another ModificationStamp whose modificationDate matches.
     */
    @Override
    public boolean equals(Object other) {
        return other != null && other instanceof ModificationStamp && ((ModificationStamp) other).modificationDate == modificationDate;
    }
}
