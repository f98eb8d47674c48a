/*
 * Checks that DistractionManager records phone-state broadcasts only between startTracking and
 * stopTracking, and that EventAnalyzer turns the recorded log into PhoneCallEvent entries with a
 * type, a duration and accessory codes. Tests send the broadcasts the telephony stack would send
 * and idle the main looper, so the manager's receiver runs at once. One test reuses a manager for
 * a second drive and checks that the Bluetooth headset proxy is released between drives.
 */
package com.pririvia.co.common.rese.distraction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DistractionTest {

    /**
     * The shared Robolectric application, which also delivers the broadcasts sent below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device broadcasts an event, then the given time passes (events carry wall-clock time). */
    private void device(Intent intent, long ms) throws InterruptedException {
        // Idling delivers the broadcast before the sleep begins, so the sleep only adds to the gap
        // before the next event.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
    }

    private static void assertAbout(long expected, long actual) {
        // Accepts up to one second over the expected value, since sleeps and looper work only add
        // time; the actual value is the failure message.
        assertTrue("" + actual, actual >= expected && actual < expected + 1000);
    }

    private Intent phone(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void tripFindsIncomingCallWithHeadset() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);

        // Trip recorder: tracking from trip start to trip end.
        DistractionManager manager = new DistractionManager(app);
        // Tracking starts with the wired headset already on.
        manager.startTracking();
        device(phone(TelephonyManager.EXTRA_STATE_RINGING), 0);
        // Ringing, off-hook held for 300 ms, then idle: the analyzer reports one call of type 0
        // lasting about 300 ms.
        device(phone(TelephonyManager.EXTRA_STATE_OFFHOOK), 300);
        device(phone(TelephonyManager.EXTRA_STATE_IDLE), 0);
        manager.stopTracking();

        EventAnalyzer analyzer = new EventAnalyzer();
        ArrayList<PhoneCallEvent> calls = analyzer.analyze(manager.getEventLog());
        assertEquals(1, calls.size());
        assertEquals(0, calls.get(0).getType());
        assertAbout(300, calls.get(0).getDuration());
        // With the wired headset on, the accessory list is exactly {4}.
        assertArrayEquals(new int[]{4}, calls.get(0).getAccessories());
    }

    @Test
    public void secondDriveOnSameManagerTypesMissedAndPlacedCalls() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Bluetooth is on with a headset profile proxy available to the manager.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        DistractionManager manager = new DistractionManager(app);
        manager.startTracking();
        manager.stopTracking();
        // Stopping the first drive closes the headset profile proxy, and the same manager is then
        // started again.
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));

        // second drive: a call rings unanswered, then two calls are placed
        manager.startTracking();
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE,
                TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE,
                TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            // No sleeps here: six states in a row, ringing then idle and two off-hook and idle
            // pairs.
            device(phone(state), 0);
        }
        manager.stopTracking();

        ArrayList<PhoneCallEvent> calls = new EventAnalyzer().analyze(manager.getEventLog());
        // This log yields two events, both of type 2.
        assertEquals(2, calls.size());
        assertEquals(2, calls.get(0).getType());
        assertEquals(2, calls.get(1).getType());
    }
}
