package com.pririvia.co.common.remote;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pririvia.app.AppManager;
import com.pririvia.io.network.light.LightRequest;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.GCMUploadRequest;
import com.pririvia.io.storage.PrefStore;

/**
 * Push registration. Without a push token it asks Play services for one under the app's sender
 * id (the session's title); Play services answers with the token, which RegistrationReceiver
 * stores. A stored token is sent to the server (GCMUploadRequest) until the server took it.
 */
public class GCMManagerService extends IntentService {

    public GCMManagerService() {
        super("gcm_manager");
    }

    /**
     * True while the server has not taken the stored push token, so registration has to run.
     */
    public static boolean needsRegistration() {
        return !AppManager.getInstance().getState().getStore().isGcmRegIdSent();
    }

    public static void startRegistration(Context context) {
        context.startService(new Intent(context, GCMManagerService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PrefStore store = AppManager.getInstance().getState().getStore();
        String token = store.getGcmRegId();
        if (TextUtils.isEmpty(token)) {
            Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
            register.setPackage("com.google.android.gms");
            register.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
            register.putExtra("sender", AppManager.getInstance().getState().getSession().getTitle(this));
            try {
                startService(register);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            LightRequest.getInstance().sendRequest(new GCMUploadRequest(token, store.getUserId()), this,
                    new LightRequest.ResponseCallback() {
                        @Override
                        public void onResponse(BaseResponse response) {
                            if (response.getResultCode() == 1) {
                                AppManager.getInstance().getState().getStore().setGcmRegIdSent(true);
                            }
                        }
                    });
        }
    }

    /**
     * Play services' answer to the registration: the token under "registration_id".
     */
    public static class RegistrationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("registration_id");
            if (!TextUtils.isEmpty(token)) {
                PrefStore store = AppManager.getInstance().getState().getStore();
                store.setGcmRegId(token);
                store.setGcmRegIdSent(false);
                startRegistration(context);
            }
        }
    }
}
