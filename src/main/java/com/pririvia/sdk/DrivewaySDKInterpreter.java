/*
 * Entry point for the driver registration check, and holder of the flag that tells whether the SDK
 * config exists. register snapshots the driver guid, marks a registration in progress and starts
 * BGLoader with an SDKRegCallback. The callback collects integer result codes and turns them into
 * one ResultListener outcome. After each outcome the collected codes are cleared and the
 * registering flag is reset.
 */
package com.pririvia.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.pririvia.app.AppManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class DrivewaySDKInterpreter {
    public static final String TAG = DrivewaySDKInterpreter.class.getCanonicalName();

    private static final Object lock = new Object();
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    private static final AtomicBoolean registering = new AtomicBoolean(false);

    /**
     * Called from the SdkConfig constructor, so isInitialized turns true once SdkConfig.init has
     * run.
     */
    static void markInitialized()
    {
        initialized.set(true);
    }
    
    public static boolean isInitialized()
    {
        return initialized.get();
    }

    /**
     * Starts the registration check of the signed-in driver: BGLoader's status requests answer
     * the returned callback, and the registration chain sends its result codes to it too.
     */
    public static SDKRegCallback register(Context context, ResultListener listener) {
        SDKRegCallback callback = new SDKRegCallback();
        callback.listener = listener;
        // SdkConfig.getInstance throws IllegalStateException before init. The guid is captured
        // now; on success dispatchResult compares it with the store's guid at that later time.
        callback.guid = SdkConfig.getInstance().getDriverGuid();
        synchronized (lock) {
            registering.set(true);
        }
        BGLoader.start(context, callback);
        return callback;
    }

    @SuppressLint("ParcelCreator")
    public static class SDKRegCallback extends ResultReceiver {
        private ArrayList<Integer> results;
        private ResultListener     listener;
        private String             guid;

        @Override
        protected void onReceiveResult (int resultCode, Bundle resultData) {
            // Codes accumulate across calls until one rule below fires. Any -1 ends the check at
            // once with KeyfileOpenFailed. With three codes, a 202 gives
            // DriverGuidRegistrationFailed, no 1 gives KeyfileVerificationFailed, and otherwise
            // the check succeeds: [1, 4, 1] succeeds, while [3, 2, 7] fails verification. With two
            // codes, a 201 fails registration early.
            results.add(resultCode);

            if (results.contains(-1)) {
                notifyResult(false, ResultListener.RegistrationResult.KeyfileOpenFailed); // keyfile open error
            } else if (results.size() == 3) {
                if (results.contains(202)) {
                    notifyResult(false, ResultListener.RegistrationResult.DriverGuidRegistrationFailed);
                } else if(!results.contains(1)) {
                    notifyResult(false, ResultListener.RegistrationResult.KeyfileVerificationFailed); // keyfile verification failed
                } else {  // result OK
                    // proceed with launch
                    AppManager.launch();

                    notifyResult(true, ResultListener.RegistrationResult.NoError);
                }
            } else if (results.size() == 2) {
                if (results.contains(201)) {
                    notifyResult(false, ResultListener.RegistrationResult.DriverGuidRegistrationFailed);
                }
            }
        }

        private void notifyResult(boolean result, ResultListener.RegistrationResult reason) {
            dispatchResult(listener, result, reason);

            // Clearing lets the next batch of codes start from empty.
            results.clear();

            registering.set(false);
        }

        private void dispatchResult(ResultListener listener, boolean result, ResultListener.RegistrationResult reason) {
            if (listener != null) {
                if (result) {
                    // A success is reported as DriverGuidAlreadyRegisteredWithDifferentGuid when
                    // the store already holds a guid that differs from the one captured in
                    // register.
                    if (hasOtherGuid(guid)) {
                        // already has guid which is the other from current
                        listener.onResult(false, ResultListener.RegistrationResult.DriverGuidAlreadyRegisteredWithDifferentGuid);

                    } else {
                        listener.onResult(result, reason);
                    }

                } else {
                    listener.onResult(result, reason);
                }
            }
        }

        /**
         * False when the store holds no guid. True when it holds one and the captured guid is null
         * or different.
         */
        private boolean hasOtherGuid(String guid) {
            return AppManager.getInstance().getState().getStore().getDriverGuid() != null
                   && !AppManager.getInstance().getState().getStore().getDriverGuid().equals(guid);
        }

        protected SDKRegCallback() {
            // A null Handler is passed to ResultReceiver; BGLoader calls onReceiveResult directly.
            super(null);

            this.results = new ArrayList<Integer>();
        }

    };

}
