/*
 * Appends recorded sensor data as JSON to a file in the app store, on a background thread of its
 * own. Each startWrite posts writeTask, which serializes the current forwarder into one JSON
 * object and appends it to an array. finishFile closes the array and the outer object, giving
 * {"phoneData":<device info>,"data":[obj,obj,...]}. After each write, the listener's onStop is
 * called from the logger thread.
 */
package com.pririvia.co.re.hf.extra;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.pririvia.app.AppManager;
import com.pririvia.app.DeviceInfo;
import com.pririvia.co.re.hf.SensorSource;

import com.google.gson.stream.JsonWriter;

import json.map.JsonHelper;

import java.io.IOException;
import java.io.StringWriter;

public class RawDataLogger {
    public static final String CLASS_NAME = RawDataLogger.class.getCanonicalName();

    private SensorForwarder forwarder;
    private String fileName;
    private Handler handler;
    private boolean isNewFile;
    private SensorSource.Listener listener;

    /**
     * Runs on the logger thread and reads the forwarder field at that moment, so a later
     * startWrite can replace the forwarder before an earlier post runs.
     */
    private Runnable writeTask = new Runnable() {
        @Override
        public void run() {
            String data = "";
            StringWriter sw = new StringWriter();
            try {
                JsonWriter jw = new JsonWriter(sw);

                // Wraps the forwarder's output in an object; when the forwarder has no full window
                // it writes nothing, and the entry is {}.
                jw.beginObject();


                //save samples
                forwarder.writeTo(jw);

                jw.endObject();

                jw.close();

                data = sw.toString();

            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                sw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            System.currentTimeMillis();

            //save to file
            if (isNewFile) {
                // The header and the opening of the data array are written only when the file did
                // not exist at construction, and only by the first write.
                AppManager.getInstance().getState().getStore().writeFile(fileName, "{\"phoneData\":", true);
                String content = JsonHelper.toJson(DeviceInfo.buildParamMap());
                AppManager.getInstance().getState().getStore().writeFile(fileName, content, true);

                AppManager.getInstance().getState().getStore().writeFile(fileName, ",", true);
                AppManager.getInstance().getState().getStore().writeFile(fileName, "\"data\":[", true);
                AppManager.getInstance().getState().getStore().writeFile(fileName, data, true);
                isNewFile = false;
            } else {
                // Later writes put a comma separator before each new array entry.
                AppManager.getInstance().getState().getStore().writeFile(fileName, ",", true);
                AppManager.getInstance().getState().getStore().writeFile(fileName, data, true);
            }


            if (RawDataLogger.this.listener != null) {
                RawDataLogger.this.listener.onStop();
            }

        }
    };

    public RawDataLogger(long timestamp, SensorSource.Listener listener) {
        // A zero or negative timestamp falls back to the current time; the same timestamp reopens
        // the same file.
        fileName = (timestamp > 0 ? timestamp : System.currentTimeMillis()) + "_rawextra" + ".txt";
        // Decided once here: if the file already existed, every write is treated as a continuation
        // and gets a leading comma.
        isNewFile = !AppManager.getInstance().getState().getStore().fileExists(fileName, false);
        handler = createHandler(CLASS_NAME);
        this.listener = listener;
    }

    public void deleteFile() {
        if (!TextUtils.isEmpty(fileName)) {
            AppManager.getInstance().getState().getStore().deleteFile(fileName);
        }
    }

    /**
     * Empty means the file does not exist, so a file holding only the header counts as non-empty.
     */
    public boolean isEmpty() {
        return !AppManager.getInstance().getState().getStore().fileExists(fileName, false);

    }

    public void finishFile() {
        if (!isEmpty()) {
            // Closes the data array and the outer object opened by the first write.
            AppManager.getInstance().getState().getStore().writeFile(fileName, "]}", true);
        }
    }

    protected Handler createHandler(String threadName) {
        // Each logger starts its own background thread; quit ends it.
        HandlerThread pdrSimHandlerThread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
        pdrSimHandlerThread.start();
        return new Handler(pdrSimHandlerThread.getLooper());
    }

    public void quit() {
        // Ends the logger's thread after the writes already posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.getLooper().quit();
            }
        });
    }

    /**
     * Synchronized so that the forwarder assignment and its post stay paired for concurrent
     * callers.
     */
    public synchronized void startWrite(SensorForwarder forwarder) {
        this.forwarder = forwarder;
        handler.post(writeTask);
    }
}
