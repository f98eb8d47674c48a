/*
 * Keeps a list of stored file names in the store, adds to it on each write, and works through it
 * on one background thread. Each file is posted, together with the form fields stored for it, to
 * an address chosen from the file's name. The list is read and rewritten only in the synchronized
 * enqueue and dequeue. A run stops at the first file that could not be sent, so that file and the
 * ones after it wait for the next schedule call.
 */
package com.pririvia.io.network.files;

import android.content.Context;

import com.pririvia.app.AppManager;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.io.network.light.request.MultipartUploader;
import com.pririvia.io.storage.PrefStore;
import com.pririvia.app.config.SettingsManager;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the files that the app stores (trip reports, pings, crash reports, raw sensor data),
 * one at a time off the main thread, each as a multipart POST with its stored form data to the
 * address that the config gives for its kind. A file the server took is deleted; one it refused
 * goes to the failed list; one that could not be sent stays queued for the next run.
 */
public class FileUploadManager {

    /**
     * There is only one thread, so scheduled runs never overlap and files go out one at a time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void schedule(Context context) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                uploadQueued();
            }
        });
    }

    /**
     * Synchronized with dequeue so that their read, change and save of the list never interleave.
     * A name that is already listed is not added again, but it still triggers a run.
     */
    public static synchronized void enqueue(String name, Context context) {
        PrefStore store = AppManager.getInstance().getState().getStore();
        ArrayList<String> queue = store.getFailedFiles();
        if (!queue.contains(name)) {
            queue.add(name);
            store.setFailedFiles(queue);
        }
        schedule(context);
    }

    /**
     * Stores the content under the name and queues it.
     */
    public static void upload(String name, String content, boolean append) {
        if (name == null) return;
        // The name is queued only when the store reports that the write succeeded.
        if (AppManager.getInstance().getState().getStore().writeFile(name, content, append)) {
            enqueue(name, AppManager.getInstance().getContext());
        }
    }

    /**
     * The trip's report is in the queue, so it no longer counts as pending.
     */
    public static void markTripSent(long referenceTime) {
        PrefStore store = AppManager.getInstance().getState().getStore();
        // Only the trip that is still the active one is cleared, and -1 leaves no trip active.
        if (store.getActiveTripId() == referenceTime) {
            store.setActiveTripId(-1L);
        }
    }

    private static synchronized void dequeue(String name) {
        PrefStore store = AppManager.getInstance().getState().getStore();
        ArrayList<String> queue = store.getFailedFiles();
        queue.remove(name);
        store.setFailedFiles(queue);
    }

    private static void uploadQueued() {
        Context context = AppManager.getInstance().getContext();
        // When offline, the run ends at once and the list stays as it is.
        if (!NetworkUtils.isNetworkAvailable(context)) return;
        PrefStore store = AppManager.getInstance().getState().getStore();
        for (String name : store.getFailedFiles()) {
            // A listed name whose file no longer exists is dropped without being sent.
            if (!store.fileExists(name, false)) {
                dequeue(name);
                continue;
            }
            int result = send(name, store);
            // Result 0 ends the whole run, which leaves this file and all later ones on the list.
            if (result == 0) {
                return;
            }
            dequeue(name);
            // A taken file (1) is deleted. A refused file (2) is passed to addFailedFile and
            // logged as failed.
            if (result == 1) {
                store.deleteFile(name);
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.file_upload_ok, name);
            } else {
                store.addFailedFile(name);
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.file_upload_failed, name);
            }
        }
    }

    /**
     * 1 taken, 2 refused, 0 not sent.
     */
    private static int send(String name, PrefStore store) {
        HttpURLConnection conn = null;
        try {
            MultipartUploader uploader = new MultipartUploader(urlFor(name), "UTF-8",
                    "===" + System.currentTimeMillis() + "===", 5000, 20000);
            uploader.addFile(name, new File(store.getFilePath(name)));
            String entry = store.getFileEntry(name);
            if (entry != null) {
                // The stored entry is a JSON object; each of its members becomes a form field,
                // with the value turned into text.
                Map<String, String> fields = new Gson().fromJson(entry, HashMap.class);
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    uploader.addFormField(field.getKey(), String.valueOf(field.getValue()));
                }
            }
            conn = uploader.finish();
            // Any reply other than 200 counts as not sent, so the file is tried again in a later
            // run.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return 0;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line = reader.readLine();
            reader.close();
            // Only the first line of the reply is read. A missing line, a missing status member or
            // status 1 means taken, and any other status means refused; for example {"status":0}
            // gives 2. A first line that is not JSON throws, which gives 0.
            return line == null || new JSONObject(line).optInt("status", 1) == 1 ? 1 : 2;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String urlFor(String name) {
        SettingsManager settings = AppManager.getInstance().getState().getSettings();
        // The prefix checks come before the substring checks, and the order matters. So gpst_1_hf
        // goes to the GPS session address, and a name that holds both _rawextra and _hf goes to
        // the extra-sensor address. Any other name is sent as a session report.
        if (name.startsWith("ping")) return settings.getPingUrl();
        if (name.startsWith("app_error")) return settings.getErrorUrl();
        if (name.startsWith("gpst_")) return settings.getGpsSessionDataUrl();
        if (name.contains("_rawextra")) return settings.getExSensorsSessionDataUrl();
        if (name.contains("_hf")) return settings.getSensorsSessionDataUrl();
        return settings.getSessionUrl();
    }
}
