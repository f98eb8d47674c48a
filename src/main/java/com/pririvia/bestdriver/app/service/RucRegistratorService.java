/*
 * Drives a driver's sign-up as a chain of network requests, each started from the response handler
 * of the one before. The chain runs login (type 8), then device registration (type 3), enrollment
 * (702), config (2) and finally the location report (type 4). All responses go through
 * handleResponse. Progress and failures are reported to the caller's ResultReceiver and, once
 * login succeeds, to the callback returned by DrivewaySDKInterpreter.register. The busy flag,
 * guarded by lock, lets only one chain run at a time, and every branch that ends a chain clears it
 * and stops the service. When no device info or address is stored yet, helper threads first look
 * it up and then post to RegistratorHandler, which continues the chain.
 */
package com.pririvia.bestdriver.app.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.pririvia.app.AddressLookupThread;
import com.pririvia.app.AppManager;
import com.pririvia.app.DeviceInfoThread;
import com.pririvia.app.PubTransUpdateService;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.app.data.EnrollmentData;
import com.pririvia.bestdriver.io.RucRequests;
import com.pririvia.bestdriver.io.light.RucEnrollmentResponse;
import com.pririvia.bestdriver.io.light.RucLoginResponse;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.co.de.eng.periodic.PeriodicPolicyRegistry;
import com.pririvia.io.network.NetworkRequests;
import com.pririvia.io.network.files.FileUploadManager;
import com.pririvia.io.network.light.LightRequest;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.ConfigResponse;
import com.pririvia.io.network.light.request.RegisterResponse;
import com.pririvia.sdk.DrivewaySDKInterpreter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Only "com.S.app.R.perform_reg" (login onward) and "com.S.app.R.perform_geo" (location only)
 * start work.
 */
public class RucRegistratorService extends Service {

    private Handler handler;
    /**
     * The receiver comes from the perform_reg intent. It gets codes 100 (registered), 101
     * (configured), 201 (login or registration failed), 202 (enrollment or config failed) and 301
     * (login refused, with the server message).
     */
    private ResultReceiver resultReceiver;
    /**
     * The licence check's callback, which also takes this chain's result codes.
     */
    private ResultReceiver sdkCallback;
    /**
     * Set while a chain is running and cleared at each end point. Guarded by lock, because
     * responses and handler messages arrive outside onStartCommand.
     */
    private boolean busy;
    private final Object lock = new Object();
    private String phone;
    public static final String className = RucRegistratorService.class.getCanonicalName();

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new RegistratorHandler();
    }

    /**
     * Builds the same intent as scheduleAlarm, with the same component, action and request code 0.
     * The PendingIntent therefore matches the one the alarm holds, and the pending alarm is
     * cancelled.
     */
    private void cancelAlarm(String action) {
        try {
            AlarmManager mgr = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            Intent serviceIntent = new Intent(this, RucRegistratorService.class);
            serviceIntent.setAction(action);

            PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, serviceIntent, 0);

            mgr.cancel(servicePendingIntent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * millis is a wall-clock time, because RTC_WAKEUP is used. Callers pass now plus 20*60*1000,
     * which is 1200000 ms, or twenty minutes.
     */
    public void scheduleAlarm(long millis, String action) {
        AlarmManager schedulerService = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent serviceIntent = new Intent(getApplicationContext(), RucRegistratorService.class);
        serviceIntent.setAction(action);
        schedulerService.set(AlarmManager.RTC_WAKEUP, millis, PendingIntent.getService(getApplicationContext(), 0, serviceIntent, 0));
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action != null){

            // An explicit start or a fired alarm cancels any pending alarm for the same action, so
            // the request does not run twice.
            cancelAlarm(action);
            synchronized (lock){
                // A second start while a chain is running is dropped rather than queued.
                if (busy )return START_NOT_STICKY;
                busy = true;
            }
            if(action.equals("com.S.app.R.perform_reg")){
                resultReceiver = intent.getParcelableExtra("receiver");
                // Cleared so that a new sign-up does not report to the SDK callback of an earlier
                // run. It is set again only after a successful login.
                sdkCallback = null;
                if (intent.getStringExtra("phone") != null){
                    phone = intent.getStringExtra("phone");
                    String code = intent.getStringExtra("code");
                    login(phone, code);
                }
            }else if (action.equals("com.S.app.R.perform_geo")){
                requestGeoLocation();
            }

        }else{
            // A start without an action carries no work, so the busy flag is cleared and the
            // service stops.
            synchronized (lock){
                busy = false;
            }
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Registers with the stored device info when there is one. Otherwise DeviceInfoThread fetches
     * it and posts message 1 to the handler, which then calls registerDevice.
     */
    private void checkRegistration() {
        final String token = AppManager.getInstance().getState().getStore().getDeviceInfo();
        if (token == null) {
            new DeviceInfoThread(this, handler).start();
        } else {
            registerDevice(token);
        }
    }

    private void requestConfig() {
        int configId= AppManager.getInstance().getState().getStore().getCompanyId();
        // Requests the config for the stored company id with version 0. The company id comes from
        // the earlier registration response.
        fetchConfig(configId, 0);
    }

    public void requestEnrollment() {
        RucRequests.sendEnrollment(this, new LightRequest.ResponseCallback() {

            @Override
            public void onResponse(BaseResponse response) {
                handleResponse(response);
            }
        });

    }

    /**
     * Sends the stored address when there is one. Otherwise AddressLookupThread looks it up and
     * posts message 2 (found) or message 3 (failed) to the handler.
     */
    private void requestGeoLocation() {
        final String token = AppManager.getInstance().getState().getStore().getAddress();
        if (token == null) {
            (new AddressLookupThread(this, handler)).start();
        } else {
            sendLocation(token);
        }
    }

    // Request types: 8 login, 3 register, 702 enrollment, 2 config, 4 location.
    private void handleResponse(BaseResponse response) {
        if (response.getRequestType() == 8) {
            RucLoginResponse loginResponse = (RucLoginResponse) response;
            // On a successful login, the driver identifiers and phone are saved before
            // registration starts. The SDK callback is created here, so only later steps report to
            // it.
            if (loginResponse.getResultCode() == 1) {

                AppManager.getInstance().getState().getStore().setUserId("0");
                AppManager.getInstance().getState().getStore().setDriverGuid(loginResponse.getDriverGuid());
                AppManager.getInstance().getState().getStore().setCarrierId(loginResponse.getCarrierId());
                AppManager.getInstance().getState().getStore().setPhone(phone);
                AppManager.getInstance().getState().getStore().save();
                sdkCallback = DrivewaySDKInterpreter.register(getApplicationContext(), null);
                checkRegistration();


            } else if (loginResponse.getResultCode() == 3) {
                // Code 3 passes the server's message to the caller. sendResult puts it in the
                // bundle under "sdsc".
                sendResult(301, loginResponse.getMessage());
                synchronized (lock) {
                    busy = false;
                    stopSelf();
                }

            }else {
                sendResult(201, null);
                synchronized (lock) {
                    busy = false;
                    stopSelf();
                }
            }
        } else if (response.getRequestType() == 3) {
            RegisterResponse registerResponse = (RegisterResponse) response;
            switch (registerResponse.getResultCode()) {
                case 1:
                    // A missing id leaves this case without sending a result or clearing busy, so
                    // the chain waits here.
                    String id = registerResponse.getId();
                    if (id != null) {
                        // The server returns the user id as a string. Integer.parseInt throws on
                        // text that is not a number.
                        int userId = Integer.parseInt(id);
                        AppManager.getInstance().getState().getStore().setUserId(userId);
                        AppManager.getInstance().getState().getStore().setCompanyId(registerResponse.getConfigId());
                        AppManager.getInstance().getState().getStore().setConfGroup(registerResponse.getConfigGroup());

                        // Enrollment is requested before the store is saved and before 100 is
                        // reported. Its response arrives later, through the callback.
                        FileUploadManager.schedule(getApplicationContext());
                        requestEnrollment();
                        AppManager.getInstance().getState().getStore().save();
                        sendResult(100, null);

                    }
                    break;
                case 2:
                case 3:
                case 4:
                    sendResult(201, null);
                    synchronized (lock) {
                        busy = false;
                        // The user id is saved as 0 first and only then set to null, and the phone
                        // is cleared after the save call.
                        AppManager.getInstance().getState().getStore().setUserId(0);
                        AppManager.getInstance().getState().getStore().save();
                        AppManager.getInstance().getState().getStore().setUserId(null);
                        AppManager.getInstance().getState().getStore().setPhone(null);
                        stopSelf();
                    }
                    break;
            }

        }else if(response.getRequestType() == 702){
        final RucEnrollmentResponse enrollmentResponse = (RucEnrollmentResponse) response;
        switch (enrollmentResponse.getResultCode()) {
            case 1:
                EnrollmentData enrollment = null;
                try {
                    // Invalid JSON is caught and leaves enrollment null, which sends the 201
                    // failure path below.
                    enrollment = new Gson().fromJson(enrollmentResponse.getEnrollmentData(), EnrollmentData.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (enrollment != null){

                    AppHolder.getDriverStore().setEnrollmentData(enrollment);

                    // Enrollment must be stored before config is requested, because the chain
                    // continues only through the config response.
                    requestConfig();
                }else{
                    sendResult(201, null);
                    AppManager.getInstance().getState().getStore().setUserId(0);
                    AppManager.getInstance().getState().getStore().save();
                    AppManager.getInstance().getState().getStore().setUserId(null);
                    AppManager.getInstance().getState().getStore().setPhone(null);
                    synchronized (lock) {
                        busy = false;
                        stopSelf();
                    }
                }

                break;
            case 2:
            case 3:
            case 4:
                // Enrollment errors report 202, while a failed parse of successful enrollment data
                // reports 201.
                sendResult(202, null);
                AppManager.getInstance().getState().getStore().setUserId(0);
                AppManager.getInstance().getState().getStore().save();
                AppManager.getInstance().getState().getStore().setUserId(null);
                AppManager.getInstance().getState().getStore().setPhone(null);
                synchronized (lock) {
                    busy = false;
                    stopSelf();
                }
                break;
        }
    }else if (response.getRequestType() == 2) {
            ConfigResponse configResponse = (ConfigResponse) response;
            switch (configResponse.getResultCode()) {
                case 1:
                    // Applies the raw config JSON with the flag set to true, then logs the company
                    // id and version that were used.
                    AppManager.getInstance().getState().getSettings().setConfig(configResponse.getRawJson(), true);
                    EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.config_request, "cID: " + AppManager.getInstance().getState().getStore().getCompanyId() + ", cIDVer: " + AppManager.getInstance().getState().getStore().getCompanyVersion() + " response:" + configResponse.getMessage() + ";rescheduled");

                    FileUploadManager.schedule(getApplicationContext());
                    // Location is requested before 101 is reported. Busy stays set, so the
                    // location response ends the chain.
                    requestGeoLocation();
                    sendResult(101, null);
                    PeriodicPolicyRegistry.dispatchEvent(2);
                    PubTransUpdateService.start(this, false);
                    AppManager.getInstance().getState().getSession().onStart(getApplicationContext());
                    break;
                case 2:
                case 3:
                case 4:
                    sendResult(202, null);
                    AppManager.getInstance().getState().getStore().setUserId(0);
                    AppManager.getInstance().getState().getStore().save();
                    AppManager.getInstance().getState().getStore().setUserId(null);
                    AppManager.getInstance().getState().getStore().setPhone(null);
                    synchronized (lock) {
                        busy = false;
                        stopSelf();
                    }
                    break;
            }
        } else if (response.getRequestType() == 4) {
            // Every location result ends the chain below. Code 2 also sets a twenty-minute
            // perform_geo alarm so the report is sent again later.
            switch (response.getResultCode()) {
                case 1:
                    AppManager.getInstance().getState().getStore().setLocationSent(true);
                    AppManager.getInstance().getState().getStore().commit();
                    break;
                case 2:
                    scheduleAlarm(System.currentTimeMillis() + 20 * 60 * 1000, "com.S.app.R.perform_geo");
                    AppManager.getInstance().getState().getStore().setLocationSent(false);
                    break;
                case 3:
                case 4:
                    AppManager.getInstance().getState().getStore().setLocationSent(false);
                    AppManager.getInstance().getState().getStore().commit();
                    break;
            }
            synchronized (lock){
                busy = false;
                stopSelf();
            }
        }
    }

    /**
     * Sends each code to both listeners when they are set. A bundle is attached only for a
     * non-empty message, and the SDK callback always gets a null bundle.
     */
    private void sendResult(int resultCode, String message) {
        if (resultReceiver != null) {
            Bundle output = null;
            if (!TextUtils.isEmpty(message)) {
                output = new Bundle();
                output.putString("sdsc", message);
            }
            resultReceiver.send(resultCode, output);
        }
        if (sdkCallback != null) {
            sdkCallback.send(resultCode, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void login(String phone, String code) {
        RucRequests.sendLogin(phone, code, this, new LightRequest.ResponseCallback() {

            @Override
            public void onResponse(BaseResponse response) {
                handleResponse(response);
            }
        });
    }

    private void fetchConfig(int configId, int configVersion) {
        NetworkRequests.requestConfig(configId, configVersion, this, new LightRequest.ResponseCallback() {

            @Override
            public void onResponse(BaseResponse response) {
                handleResponse(response);
            }
        });
    }



    private void registerDevice(String token) {
        NetworkRequests.registerDevice(token, this, new LightRequest.ResponseCallback() {

            @Override
            public void onResponse(BaseResponse response) {
                handleResponse(response);
            }
        });
    }

    private void sendLocation(String token) {
        NetworkRequests.sendLocation(token, this, new LightRequest.ResponseCallback() {
            @Override
            public void onResponse(BaseResponse response) {
                handleResponse(response);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Receives messages from the lookup threads. It is created in onCreate, so it posts to the
     * thread that created the service.
     */
    private class RegistratorHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    registerDevice(AppManager.getInstance().getState().getStore().getDeviceInfo());
                    break;
                case 2:
                    sendLocation(AppManager.getInstance().getState().getStore().getAddress());
                    break;
                case 3:
                    // A failed address lookup ends the chain and retries the location step in
                    // twenty minutes.
                    synchronized (lock) {
                        busy = false;
                        scheduleAlarm(System.currentTimeMillis() + 20 * 60 * 1000, "com.S.app.R.perform_geo");
                        stopSelf();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
