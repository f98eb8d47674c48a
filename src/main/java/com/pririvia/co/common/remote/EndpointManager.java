package com.pririvia.co.common.remote;

import android.content.Context;

import com.pririvia.app.ConfigurationManager;

/**
 * The server's addresses (the endpoints every request goes to) come with the config document, so
 * refreshing them is a config check; it downloads a new document once its 24 hours are over, or
 * at once when forced.
 */
public class EndpointManager {
    public static void requestEndpoint(Context context, boolean force) {
        ConfigurationManager.start(context, force);
    }
}
