package com.pririvia.co.common.remote;

import android.content.Context;

/**
 * Push registration. TODO(services)
 */
public class GCMManagerService {
    public static boolean shouldSkipRegistration() {
        return false;
    }

    public static void startRegistration(Context context) {
    }
}
