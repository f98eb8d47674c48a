package com.pririvia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part in running the services that the app starts.
 */
public final class Rig {
    /**
     * Runs, as Android would (one instance), each start of the service that the app asked for so
     * far; returns that instance, or null when none was asked for.
     */
    public static Service runService(Class<? extends Service> cls) {
        Intent intent;
        ServiceController<? extends Service> service = null;
        int id = 0;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                if (service == null) service = Robolectric.buildService(cls, intent).create();
                service.withIntent(intent).startCommand(0, ++id);
            }
        }
        return service == null ? null : service.get();
    }
}
