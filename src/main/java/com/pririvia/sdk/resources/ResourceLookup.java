/*
 * Reads string, integer and boolean values from the app's own resources by name at runtime. Each
 * method resolves the name with getIdentifier in the context's package and returns the caller's
 * default when that gives 0, meaning no resource of that name and type exists.
 */
package com.pririvia.sdk.resources;

import android.content.Context;
import android.text.TextUtils;

public class ResourceLookup {
    public static String getStringResource(String resourceName, String defaultString, Context context) {
        int resId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        if (0 != resId) {
            String string = context.getResources().getString(resId);
            // An empty string resource counts as absent, so the default is returned. The integer
            // and boolean lookups have no such check and return whatever value they find.
            if (!TextUtils.isEmpty(string)) {
                defaultString = string;
            }
        }

        return defaultString;
    }

    public static int getIntResource(String resourceName, int defaultInt, Context context) {
        int resId = context.getResources().getIdentifier(resourceName, "integer", context.getPackageName());
        if (0 != resId) {
            defaultInt = context.getResources().getInteger(resId);
        }

        return defaultInt;
    }

    public static boolean getBooleanResource(String resourceName, boolean defaultBoolean, Context context) {
        int resId = context.getResources().getIdentifier(resourceName, "bool", context.getPackageName());
        if (0 != resId) {
            defaultBoolean = context.getResources().getBoolean(resId);
        }

        return defaultBoolean;
    }
}
