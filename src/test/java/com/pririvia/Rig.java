package com.pririvia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.pririvia.bestdriver.DriverApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * What the screen tests share: the stand-in server, the app pointed at it, Android's part in
 * running the services the app starts, and waiting for the app's network threads.
 */
public final class Rig {
    public static StubServer server;
    public static File dataDir;

    public static void startServer() throws Exception {
        dataDir = Files.createTempDirectory("stub").toFile();
        server = new StubServer(0, dataDir);
        server.start();
    }

    /** The app, with the stand-in's address stored as its config before it starts. */
    public static class App extends DriverApplication {
        @Override
        public void onCreate() {
            getSharedPreferences("drv_prefs", MODE_PRIVATE).edit().putString("pref_server_config",
                    "{\"cId\":0,\"cIdVersion\":0,\"data\":{\"urls\":{\"base\":\"http://127.0.0.1:"
                            + server.getPort() + "/\"}}}").commit();
            super.onCreate();
        }
    }

    /** Runs, as Android would (one instance), each start of the service that the app asked for so far. */
    public static void runService(Class<? extends Service> cls) {
        Intent intent;
        ServiceController<? extends Service> service = null;
        int id = 0;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                if (service == null) service = Robolectric.buildService(cls, intent).create();
                service.withIntent(intent).startCommand(0, ++id);
            }
        }
    }

    /** Lets the main looper run until done holds (the app's requests run on threads of their own). */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The files the stand-in stored for one endpoint. */
    public static String[] uploads(String endpoint) {
        String[] names = new File(new File(dataDir, "uploads"), endpoint).list();
        return names == null ? new String[0] : names;
    }
}
