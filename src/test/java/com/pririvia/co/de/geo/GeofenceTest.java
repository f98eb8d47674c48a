/*
 * Covers the geofence path from Play services' transition broadcast through RecTrIntentService to
 * the engine's local broadcast, and GManipulator's update, remove and upgrade actions against
 * PrefStore. Each test starts from a store marked signed in with earlier service starts cleared,
 * then builds a service from the intent the code under test recorded and runs it on the test
 * thread. Results are read back from PrefStore and from local broadcasts, which need the main
 * looper idled to arrive.
 */
package com.pririvia.co.de.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.pririvia.app.AppManager;
import com.pririvia.co.de.eng.GManipulator;
import com.pririvia.io.storage.PrefStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    /**
     * Action the transition broadcast is sent with; RecTrBroadcast receives it.
     */
    private static final String TRANSITION = "com.drvway.RECEIVE_GEOFENCE_TRANSITION";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store the app itself uses through AppManager, so what the services write is visible
     * here.
     */
    private final PrefStore store = AppManager.getInstance().getState().getStore();

    @Before
    public void signedIn() {
        store.setUserId(5);
        store.setPhone("5550100");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing earlier starts makes getNextStartedService return only starts made during this
        // test.
        shadowOf(app).clearStartedServices();
    }

    /** Play services' broadcast for a transition: the fences as marshalled Geofence parcels. */
    private Intent transition(int type, String... ids) {
        // Each fence goes in as its SafeParcelable bytes under the extras Play services uses, so
        // the app parses the transition as it would a real broadcast.
        ArrayList<byte[]> fences = new ArrayList<>();
        for (String id : ids) {
            fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) new Geofence.Builder().setRequestId(id)
                    .setCircularRegion(43.65, -79.38, 300).setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(type).build()));
        }
        return new Intent(TRANSITION).putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    /** The broadcast reaches RecTrBroadcast, which hands it to RecTrIntentService. */
    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // A permission change seen on the way also starts GManipulator.
        Intent started;
        // Starts ahead of it in the queue are dropped until the RecTrIntentService start is
        // reached.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!RecTrIntentService.class.getName().equals(started.getComponent().getClassName()));
        // handleIntent runs the service's work on this thread, and the following idle delivers the
        // local broadcast it sends.
        Robolectric.buildIntentService(RecTrIntentService.class, started).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void transitionsReachTheEngineAndErrorsAreLogged() {
        final List<Intent> engine = new ArrayList<>();
        // Collects every engine broadcast the service sends, in order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                engine.add(intent);
            }
        }, new IntentFilter("com.pririvia.dt.TDGTr"));

        // An exit over two fences gives one broadcast typed out with the ids joined by a colon,
        // 0cur:curS; an enter gives one typed in.
        deliver(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "0cur", "curS"));
        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "endS"));
        assertEquals(2, engine.size());
        assertEquals("out", engine.get(0).getStringExtra("com.pririvia.dt.TDGTrType"));
        assertEquals("0cur:curS", engine.get(0).getStringExtra("com.pririvia.dt.TDGTrTriggeredIds"));
        assertEquals("in", engine.get(1).getStringExtra("com.pririvia.dt.TDGTrType"));

        // An error broadcast carries only gms_error_code: no engine broadcast follows, and the
        // ping log gets the code with its status name.
        deliver(new Intent(TRANSITION).putExtra("gms_error_code", 1000));
        assertEquals(2, engine.size());
        assertTrue(store.getPingLogEvents(), store.getPingLogEvents().contains("1000:GEOFENCE_NOT_AVAILABLE"));
    }

    @Test
    public void registrationWithoutPlayServicesLeavesUpdatePending() throws Exception {
        // Starting from false, needsFirstLocationUpdateAfterUpgrade below can only be true if this
        // run sets it.
        store.setGeoUpdatePending(false);
        Bundle extras = new Bundle();
        // Type 2 and a location are the extras sent with the UP_BY_T action.
        extras.putInt("com.pririvia.core.dt.GM.EXTRA_TYPE_KEY", 2);
        extras.putParcelable("com.pririvia.core.dt.GM.EXTRA_LO_KEY", new LatLng(43.65, -79.38));
        GManipulator.start("com.pririvia.core.dt.GM.UP_BY_T", extras, app);
        ServiceController<GManipulator> gm = Robolectric.buildService(GManipulator.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // No Play services app here: the registrar's connection fails and it reports so.
        for (int i = 0; i < 250 && !shadowOf(gm.get()).isStoppedBySelf(); i++) {
            // Up to 250 rounds of 20 ms, about 5 s, idling the main looper each round so the
            // registrar's callbacks run, until the service stops itself.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Even though registration fails, one group, curS, is saved and the update stays pending.
        assertEquals(1, store.getGroups().size());
        assertEquals("curS", store.getGroups().get(0).getId());
        assertTrue(store.needsFirstLocationUpdateAfterUpgrade());
        assertTrue(shadowOf(gm.get()).isStoppedBySelf());
    }

    /**
     * Starts GManipulator with an action and no extras, then builds, creates and starts the
     * service from the recorded start.
     */
    private ServiceController<GManipulator> run(String action) {
        GManipulator.start(action, null, app);
        return Robolectric.buildService(GManipulator.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void removalsAndUpgradeWithNothingToDoStopTheService() {
        for (String action : new String[]{"com.pririvia.core.dt.GM.REM_FL_GEOS",
                "com.pririvia.core.dt.GM.RE_GE_AL", "com.pririvia.core.dt.GM.I_UP_LA"}) {
            // With nothing stored, each of these actions ends with the service stopping itself;
            // destroying it before the next round keeps a single live instance.
            ServiceController<GManipulator> gm = run(action);
            assertTrue(action, shadowOf(gm.get()).isStoppedBySelf());
            gm.destroy();
        }
    }

    @Test
    public void removeAllDropsTheRemovedIdsFromTheStore() {
        // Group 0end is stored before the remove-all run, so there is an id to drop.
        store.saveGroup(new GWrapper("0end", -79.38, 43.65, 300f, -1, 2));
        ServiceController<GManipulator> gm = run("com.pririvia.core.dt.GM.RE_GE_AL");
        // the registrar's report once Play services removed them
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pririvia.dt.g.A_G_D")
                .putStringArrayListExtra("com.pririvia.dt.g.EXTRA_IDS", new ArrayList<>(Arrays.asList("0end"))));
        // Idling delivers the local broadcast, and the service drops each reported id from the
        // store.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.getGroups().isEmpty());
        gm.destroy();
    }
}
