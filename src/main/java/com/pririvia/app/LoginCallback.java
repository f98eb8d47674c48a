/*
 * A ResultReceiver that turns the integer codes posted to it into three callbacks, which run on
 * the Handler passed to the constructor. Subclasses supply onStatus, onSuccess and onError and
 * never see the raw codes.
 */
package com.pririvia.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the sign-in chain's progress from RucRegistratorService: 100 the device is registered,
 * 101 the chain is done, 201 sign-in or registration failed, 202 enrollment or config failed, 301
 * the server refused with the message under "sdsc".
 */
public abstract class LoginCallback extends ResultReceiver {

    public enum ErrorType {
        connection_error, described_error, setup_error
    }

    public LoginCallback(Handler handler) {
        super(handler);
    }

    public abstract void onStatus(String status);

    public abstract void onSuccess();

    public abstract void onError(ErrorType type, String message);

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // A null bundle leaves the message null, and it reaches onError as is.
        String message = resultData == null ? null : resultData.getString("sdsc");
        switch (resultCode) {
            case 100:
                onStatus("registered");
                break;
            case 101:
                onSuccess();
                break;
            case 301:
                onError(ErrorType.described_error, message);
                break;
            case 202:
                onError(ErrorType.setup_error, message);
                break;
            // Any code not listed above, 201 included, is reported as a connection error.
            default:
                onError(ErrorType.connection_error, message);
                break;
        }
    }
}
