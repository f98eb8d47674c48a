/*
 * Plays Android's role for services that the app started while under Robolectric. Each start is
 * only recorded, so a test calls runService to pull every recorded start. One instance of the
 * named service is created, and each matching start is delivered to it in the order it was asked
 * for.
 */
package com.pririvia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's part in running the services that the app starts.
 */
public final class Rig {
    /**
     * Runs, as Android would (one instance), each start of the service that the app asked for so
     * far; returns that instance, or null when none was asked for.
     */
    public static Service runService(Class<? extends Service> cls) {
        // The starts asked for so far are taken first: a start that the service's own thread asks
        // for while these run stays for the next call.
        List<Intent> asked = new ArrayList<Intent>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            asked.add(next);
        }
        ServiceController<? extends Service> service = null;
        int id = 0;
        for (Intent intent : asked) {
            // Starts meant for other services have already been drained by the loop above and are
            // dropped here, so a later call will not see them.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                // Only the first matching start creates the service and runs onCreate; every later
                // one reuses that instance.
                if (service == null) service = Robolectric.buildService(cls, intent).create();
                // Start ids count up from 1 for each call, as Android numbers them; two starts
                // give ids 1 and 2, each with flags 0.
                service.withIntent(intent).startCommand(0, ++id);
            }
        }
        // The returned instance lets a caller wait on its state, for example whether it stopped
        // itself.
        return service == null ? null : service.get();
    }
}
