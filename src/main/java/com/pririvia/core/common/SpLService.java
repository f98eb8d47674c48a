package com.pririvia.core.common;

import android.content.Context;

/**
 * TODO(services)
 */
public class SpLService {
    public static void requestRetrieve(Context context) {
    }

    public static void addTrip(long referenceTime, Context context) {
    }
}
