/*
 * Uploads saved odometer photos, each with its stored metadata, as multipart POSTs to the
 * configured base URL plus "v1/ruc/post_odometer". startUpload queues an intent, and the
 * IntentService handles intents one at a time on a worker thread. Only the action "sc_an_up"
 * starts the upload loop. The loop looks up each photo's metadata under its bare file name and
 * calls uploadFile. The code that uploadFile returns decides whether the photo and its metadata
 * are removed or kept for a later run. Photos with no metadata, or with empty metadata, are
 * deleted without an upload.
 */
package com.pririvia.bestdriver.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pririvia.app.AppManager;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.io.network.light.request.MultipartUploader;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RucOdoUploaderService extends IntentService {

    public static final String className= RucOdoUploaderService.class.getCanonicalName();

    /**
     * The path argument is sent as the intent action. onHandleIntent acts only when it equals
     * "sc_an_up", and an empty path leaves the action null, so the service then does nothing.
     */
    public static void startUpload(String path, Context context) {
        Intent uploadIntent = new Intent(context, RucOdoUploaderService.class);
        if (!TextUtils.isEmpty(path)) {
            uploadIntent.setAction(path);
        }
        context.startService(uploadIntent);
    }

    public RucOdoUploaderService() {
        super("odo_upload");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Any other action, or a missing one, is ignored, and the IntentService stops by itself
        // once its queue is empty.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("sc_an_up")){
            uploadOdometerReadings();
        }
    }

    private void uploadOdometerReadings(){
        final List<String> files =AppHolder.getDriverStore().listOdometerPhotos();
        final String url = AppHolder.getConfig().getBaseUrl()+"v1/ruc/post_odometer";
        for (String path : files){
            if (!TextUtils.isEmpty(path)) {
                // The metadata key is the part after the last '/'. For example, "/x/odo/42.jpg"
                // gives "42.jpg". A path with no '/' is used whole, because lastIndexOf returns -1
                // and substring starts at 0.
                String truncatedFileName = path.substring(path.lastIndexOf('/') + 1);
                String storedData = AppHolder.getDriverStore().getLocalValue(truncatedFileName);
                if (!TextUtils.isEmpty(storedData)) {
                    Gson gson = new Gson();
                    HashMap<String, String> additionalData = new HashMap<>();
                    // The metadata is stored as a JSON object. Gson parses it into a map whose
                    // fields are then sent as form fields.
                    HashMap<String, String> rawData = gson.fromJson(storedData, HashMap.class);
                    if (rawData != null && rawData.size() > 0){
                        additionalData.putAll(rawData);
                        // Each upload also reports whether it went over Wi-Fi or cellular, checked
                        // at the moment of sending.
                        additionalData.put("connection", NetworkUtils.isWifiConnected(AppManager.getInstance().getContext()) ? "wifi" : "cellular");
                        // Code 1 (accepted) and code 2 (rejected by the server) both remove the
                        // photo and its metadata, so it is never resent. Code 0 (HTTP or transport
                        // failure) keeps both, so the next run tries again.
                        switch (uploadFile(path, truncatedFileName, additionalData, url)){
                            case 1:
                            case 2:
                                AppHolder.getDriverStore().setLocalValue(truncatedFileName, null);
                                deleteLocalFile(path);
                                break;
                            default:
                                break;
                        }
                        // Skips the drop below, which applies only when the stored metadata parsed
                        // to null or to an empty map.
                        continue;
                    }
                    // no usable data for this reading: drop it
                    AppHolder.getDriverStore().setLocalValue(truncatedFileName, null);
                    deleteLocalFile(path);
                }else{
                    // With no metadata, the photo is deleted, but there is no metadata entry to
                    // clear.
                    deleteLocalFile(path);
                }
            }
        }
        return;
    }
    /**
     * The boolean returned by File.delete is ignored, so a file that cannot be deleted is simply
     * listed again on the next run.
     */
    private void deleteLocalFile(String fileName){
        File file = new File(fileName);
        file.delete();
    }

    /**
     * Returns 1 on success, 2 when the server answers with a non-ok status, 0 on failure.
     */
    private int uploadFile(String fileName, String truncatedName, HashMap<String, String> params, String url) {
        // Both are held outside the inner try so that the finally block can close the stream and
        // disconnect the connection on every return path.
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            try {

                File file = new File(fileName);
                String charset = "UTF-8";
                // The boundary is built from the current time, for example "===1700000000000===",
                // so it changes with each request.
                String boundary =  "===" + System.currentTimeMillis() + "===";
                MultipartUploader uploader = new MultipartUploader(url, charset, boundary, 5000, 7000);
                uploader.addFile(truncatedName, file);

                if (params != null){
                    for (String key : params.keySet()){
                        uploader.addFormField(key, params.get(key));
                    }
                }
                conn = uploader.finish();
                // Any non-200 HTTP status returns 0, which keeps the file so it can be retried.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.file_upload_failed, truncatedName);
                    return 0;
                }

                is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = reader.readLine();
                // The first line of the body is parsed as JSON. An empty body skips the status
                // check and counts as success.
                if (line != null){
                    JSONObject json = new JSONObject(line);
                    // A JSON status other than 1 returns 2. The log line includes that status, the
                    // store's expiry flag and the server message.
                    if (json.getInt("status") != 1){
                        boolean i_ex = AppManager.getInstance().getState().getStore().isExpired();
                        EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.file_upload_failed, truncatedName+",st:"+json.getInt("status")+", ex:"+i_ex+", mes:"+json.optString("message"));
                        return 2;
                    }
                }
                reader.close();
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.file_upload_ok, truncatedName);
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.file_upload_failed, truncatedName);
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.file_upload_failed, truncatedName);
                return 0;
            }
        } finally {
            // Close failures are ignored, because the result has already been chosen by the time
            // this runs.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {

                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


}
