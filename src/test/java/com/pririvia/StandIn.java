/*
 * A JUnit rule that, around each test, runs a StubServer over a fresh temporary folder and stores
 * an app config whose URLs all lead to that server. Its before and after steps pair up: the folder
 * is created, then the server started and the app pointed at it, and at the end the server is
 * stopped before the folder is deleted. The static helpers let a test repoint the app at another
 * server and keep the main looper running while background work finishes.
 */
package com.pririvia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pririvia.app.AppManager;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts the stand-in backend for a test and points the app's server setting at it.
 */
public class StandIn extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        // Port 0 lets the server take any free port, which getPort reads back.
        server = new StubServer(0, folder.getRoot());
        server.start();
        // Pointing happens after start so the real port is known.
        pointAppAt("http://127.0.0.1:" + server.getPort() + "/");
    }

    @Override
    protected void after() {
        // The server stops before its folder is deleted, since it serves from that folder.
        server.stop();
        folder.delete();
    }

    public java.io.File dataDir() {
        return folder.getRoot();
    }

    /**
     * Stores a config whose base URL (and store page) is the given server, as a downloaded one would be.
     */
    public static void pointAppAt(String base) {
        // The base must end with a slash, because trip_tips is built by appending v1/ruc/tips to
        // it; market and base both get the same value.
        AppManager.getInstance().getState().getSettings().setConfig(
                "{\"data\":{\"urls\":{\"base\":\"" + base + "\",\"market\":\"" + base + "\",\"trip_tips\":\"" + base + "v1/ruc/tips\"}}}", true);
    }

    /**
     * Runs the main looper until the condition holds (background work posts its results there).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds from the first call.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each round runs what background threads posted to the main looper, then sleeps 5 ms
            // so those threads can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
