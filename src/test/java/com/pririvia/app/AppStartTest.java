/*
 * Checks, under Robolectric, what the app's start has already done by the time a test runs: its
 * state is wired, the first launch is recorded, a broadcast is sent and a service start is asked
 * for. It also checks how the configuration is applied and read back through getters and from
 * storage. A malformed config must be refused, leaving the old values in place, and driver-store
 * values must be readable by a fresh DriverStore on the same context.
 */
package com.pririvia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.Context;

import com.pririvia.app.config.SettingsManager;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.app.conf.AppConfig;
import com.pririvia.bestdriver.storage.DriverStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startWiresStateAndFinishesFirstLaunch() {
        Application app = RuntimeEnvironment.getApplication();
        AppContainer state = AppManager.getInstance().getState();
        assertTrue(state.getStore() instanceof DriverStore);
        assertTrue(state.getSettings() instanceof AppConfig);
        // The stored version must equal the reported one, which shows the first launch copied it.
        assertEquals("1.0", DeviceInfo.getAppVersion());
        // the first launch recorded the versions and is marked done
        assertFalse(state.getStore().isFirstLaunch());
        assertEquals("1.0", state.getStore().getAppVersion());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so other broadcasts sent earlier at start do not
        // matter.
        assertEquals("com.pririvia.dt.AppC", sent.get(sent.size() - 1).getAction());
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getStringExtra("ex_p_name"));
        // the configuration download was started
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        // the host's launch after the start repeats none of it
        int broadcasts = sent.size();
        // A second launch must send no further broadcast, because the first-launch work is already
        // marked done.
        AppManager.launch();
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void configAppliedIsReadBackThroughGettersAndSurvivesReload() {
        // cId and cIdVersion sit at the top level, and everything else sits under data.
        String json = "{\"cId\":7,\"cIdVersion\":2,\"data\":{"
                + "\"urls\":{\"base\":\"http://127.0.0.1:9/\",\"trip_tips\":\"http://127.0.0.1:9/tips\",\"terms_of_use\":\"http://t/\"},"
                + "\"features\":{\"ping_frequency\":\"900\",\"polling_frequency\":\"0\"},"
                + "\"algoParams\":{\"version\":\"3\",\"sampleRate\":2},"
                + "\"Lego\":{\"UISettings\":{\"ShowBatteryLowNotifications\":\"1\",\"WiFiNotificationTargetTime\":\"18:30\"},\"Logo\":{\"LogoVersion\":\"1\"}},"
                + "\"Ruc\":{\"mileageSnapshotFreq\":{\"mode\":2,\"value\":5}}}}";
        AppConfig config = AppHolder.getConfig();
        // The second argument is true, as in StandIn, and setConfig returns true when it accepts
        // the document.
        assertTrue(config.setConfig(json, true));

        assertEquals("http://127.0.0.1:9/", config.getBaseUrl());
        // The config URL is not in the document, so it is built from the base: the base ending in
        // a slash plus v1/config.
        assertEquals("http://127.0.0.1:9/v1/config", config.getConfigUrl());
        assertEquals("http://127.0.0.1:9/tips", config.getTripTips());
        assertEquals("http://t/", config.getTermsOfUseUrl());
        assertEquals(900, config.getPingFrequency());
        // The document gives polling_frequency 0, yet the getter returns 120, so a zero is not
        // passed through.
        assertEquals(120, config.getPollingFrequency());
        assertEquals("3", config.getAlgoVersion());
        // sampleRate is a JSON number while version is a string, and both are read.
        assertEquals(2, config.getSampleRate());
        assertTrue(config.isShowBatteryLowNotifications());
        assertEquals("18:30", config.getWifiNotificationTargetTime());
        assertEquals(2, config.getMileageSnapshotMode());
        assertEquals(5, config.getMileageSnapshotValue());
        // Applying the config also stores the company id and version in the driver store, not only
        // in the settings.
        assertEquals(7, AppHolder.getDriverStore().getCompanyId());
        assertEquals(2, AppHolder.getDriverStore().getCompanyVersion());

        // A fresh AppConfig reads from storage after reloadConfig, so these values prove that
        // setConfig persisted the document.
        SettingsManager reloaded = new AppConfig();
        reloaded.reloadConfig();
        assertEquals("http://127.0.0.1:9/", reloaded.getBaseUrl());
        assertEquals(900, reloaded.getPingFrequency());
    }

    @Test
    public void malformedConfigIsRefusedAndTheOldOneKept() {
        AppConfig config = AppHolder.getConfig();
        // A document that fails to parse makes setConfig return false.
        assertFalse(config.setConfig("{not json", true));
        // The base URL and a ping frequency of 3600 are the values already in place, which the
        // refused document did not change.
        assertEquals("https://api.service.example/", config.getBaseUrl());
        assertEquals(3600, config.getPingFrequency());
    }

    @Test
    public void storeValuesSurviveANewInstance() {
        Context context = RuntimeEnvironment.getApplication();
        DriverStore store = AppHolder.getDriverStore();
        store.setUserId(42);
        store.setPhone("5551234567");
        store.setDriverGuid("guid-1");
        store.setSessionCarVin("VIN1");
        store.setTipsVersion(3);
        store.setTips("{\"tips\":{}}");
        assertTrue(store.writeFile("a.txt", "hello", false));
        // The second write appends, so the file holds "hello" (5 bytes) plus " world" (6 bytes),
        // 11 bytes in all.
        store.writeFile("a.txt", " world", true);

        // A new DriverStore over the same context must read everything back from storage rather
        // than from the first instance.
        DriverStore again = new DriverStore(context);
        assertEquals(42, again.getUserId());
        assertEquals("5551234567", again.getPhone());
        assertEquals("guid-1", again.getDriverGuid());
        assertEquals("VIN1", again.getSessionCarVin());
        assertEquals(3, again.getTipsVersion());
        // Only the tips stream's presence is checked, not its content.
        assertNotNull(again.getTipsStream());
        assertTrue(again.fileExists("a.txt", false));
        assertEquals(11, new java.io.File(again.getFilePath("a.txt")).length());
        // isLoggedIn is true here after the user id and the other values above were set in this
        // test.
        assertTrue(DeviceInfo.isLoggedIn());
    }
}
