/*
 * Gives typed access to the shared objects held in the AppManager singleton's state, casting its
 * session, settings and store to this app's TripNotifier, AppConfig and DriverStore.
 */
package com.pririvia.bestdriver.app;

import com.pririvia.app.AppManager;
import com.pririvia.bestdriver.app.conf.AppConfig;
import com.pririvia.bestdriver.storage.DriverStore;

public class AppHolder {

    public static TripNotifier getTripNotifier() {
        return (TripNotifier) AppManager.getInstance().getState().getSession();
    }

    public static AppConfig getConfig() {
        return (AppConfig) AppManager.getInstance().getState().getSettings();
    }

    public static DriverStore getDriverStore() {
        return (DriverStore) AppManager.getInstance().getState().getStore();
    }

}
