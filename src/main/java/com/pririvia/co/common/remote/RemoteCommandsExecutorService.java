package com.pririvia.co.common.remote;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.pririvia.app.AppManager;
import com.pririvia.co.de.eng.EventLogger;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs remote commands one after another: the app module turns each command's JSON back into
 * the command of its type, which then runs.
 */
public class RemoteCommandsExecutorService extends IntentService {

    private static final String EXTRA_COMMAND = "rc_json";

    public RemoteCommandsExecutorService() {
        super("remote_commands");
    }

    public static void enqueueCommand(Context context, String commandJson) {
        Intent intent = new Intent(context, RemoteCommandsExecutorService.class);
        intent.putExtra(EXTRA_COMMAND, commandJson);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA_COMMAND);
        if (json == null) return;
        try {
            int type = new JSONObject(json).getInt("type");
            RemoteCommand command = AppManager.getInstance().getState().getSession()
                    .createRemoteRequest(type, new Gson(), json);
            if (command != null) {
                int result = command.execute(getApplicationContext());
                EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.debug,
                        "remote command " + type + " result " + result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
