package com.pririvia.co.common.remote;

import android.content.Context;

/**
 * TODO(services)
 */
public class EndpointManager {
    public static void requestEndpoint(Context context, boolean force) {
    }
}
