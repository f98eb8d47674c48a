/*
 * Fixes the trip data handler, the settings and the key/value store in the constructor, and the
 * getters always return those same references. Every caller that reaches this container therefore
 * shares one instance of each, and none of the three can be swapped out later.
 */
package com.pririvia.app;

import com.pririvia.app.config.SettingsManager;
import com.pririvia.io.storage.PrefStore;

/**
 * The state behind AppManager.getState(): the app module that handles trip data, the settings
 * that the server config fills, and the key/value store.
 */
public class AppContainer {
    private final TripDataHandler session;
    private final SettingsManager settings;
    private final PrefStore store;

    public AppContainer(TripDataHandler session, SettingsManager settings, PrefStore store) {
        this.session = session;
        this.settings = settings;
        this.store = store;
    }

    public TripDataHandler getSession() {
        return session;
    }

    public SettingsManager getSettings() {
        return settings;
    }

    public PrefStore getStore() {
        return store;
    }
}
