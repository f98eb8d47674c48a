/*
 * Starts the debug screens as the shell does, by component name under the app's package and only
 * if the manifest exports them, with a signed-in driver put in the shared store first. The log
 * test checks that an event logged through EventLogger shows up, once the main looper has run,
 * both in a screen that was only created and in one fully set up, as the last line with a time
 * stamp. It then saves a snapshot. The map test stores two regions and checks the drawn circles
 * and the camera. It then applies a chosen region and checks the store, the geofence service start
 * and the redraw.
 */
package com.pririvia.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.pririvia.R;
import com.pririvia.Snapshots;
import com.pririvia.app.AppManager;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.co.de.eng.GManipulator;
import com.pririvia.co.de.geo.GWrapper;
import com.pririvia.io.storage.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

/**
 * The debug screens, each started as a developer starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolScreensTest {

    /** As `adb shell am start -n com.drivewayca/<screen>` does: the shell starts only an exported screen. */
    private static <T extends Activity> T start(Class<T> screen) throws Exception {
        // The component uses the application id, which differs from the Java package of the screen
        // classes.
        ComponentName name = new ComponentName("com.drivewayca", screen.getName());
        // getActivityInfo throws if the screen is not in the manifest. A screen that is declared
        // but not exported fails here, as the shell would refuse it.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0).exported);
        // setup() takes the screen through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(screen, new Intent().setComponent(name)).setup().get();
    }

    /** A signed-in driver, as the sign-in chain leaves the store. */
    private static PrefStore signedIn() {
        PrefStore store = AppManager.getInstance().getState().getStore();
        store.setUserId(7);
        store.setPhone("5550100001");
        return store;
    }

    @Test
    public void logScreenShowsTheEventsTheAppLogs() throws Exception {
        signedIn();
        // Only created, not started or resumed, to check that the log view is filled even then.
        ToolsScreen early = Robolectric.buildActivity(ToolsScreen.class).create().get(); // not laid out yet
        ToolsScreen tools = start(ToolsScreen.class);
        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug, "ruc cap now:1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) early.findViewById(R.id.logs_tools)).getText().toString().contains("ruc cap now:1"));
        String log = ((TextView) tools.findViewById(R.id.logs_tools)).getText().toString();
        // (?s) lets .* span lines. The logged line must come last and end with a newline, as in
        // "\n08:15:02:047 - debug ruc cap now:1\n".
        assertTrue(log, log.matches("(?s).*\n\\d\\d:\\d\\d:\\d\\d:\\d{3} - debug ruc cap now:1\n"));
        tools.findViewById(R.id.run_btn).performClick();
        // The class's native graphics mode makes views render real pixels for the snapshot.
        Snapshots.save(tools, "tools");
    }

    @Test
    public void mapScreenDrawsTheStoredRegionsAndAppliesTheChosenType() throws Exception {
        PrefStore store = signedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Longitude comes before latitude in GWrapper's arguments: the camera is expected at
        // latitude 43.65, which is the first region's third argument.
        store.saveGroup(new GWrapper("0end", -79.38, 43.65, 300f, -1, 2));
        store.saveGroup(new GWrapper("0cur", -79.40, 43.70, 150f, -1, 2));
        ToolMapScreen screen = start(ToolMapScreen.class);
        GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.tool_map_fragment)).getMap();
        List<Circle> circles = map.getCircles();
        assertEquals(2, circles.size());
        // Circles keep the order in which the regions were saved: the first red, the second green.
        assertEquals(Color.RED, circles.get(0).getOptions().strokeColor);
        assertEquals(Color.GREEN, circles.get(1).getOptions().strokeColor);
        assertEquals(43.65, map.getCameraTarget().latitude, 1e-9);

        ((Spinner) screen.findViewById(R.id.regions_list)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.tool_apply_region_button).performClick();
        assertEquals(2, store.getTopIndex());
        // Starts of other services are skipped. If no GManipulator start is queued, the loop ends
        // in a NullPointerException.
        Intent started;
        do {
            started = shadowOf(screen).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(GManipulator.class.getName()));
        assertEquals("com.pririvia.core.dt.GM_UP_TOP", started.getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, map.getCircles().size());
        // getCircles hands out a copy, so circles still holds the first drawing's objects. A
        // different first circle after 1.5 s shows the map was cleared and drawn again from the
        // store.
        assertNotSame(circles.get(0), map.getCircles().get(0)); // drawn anew from the store
    }
}
