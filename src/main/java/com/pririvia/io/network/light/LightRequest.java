/*
 * There is one shared instance with a single worker thread, so requests run strictly in the order
 * they were sent and a slow request delays the ones behind it.
 */
package com.pririvia.io.network.light;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pririvia.io.network.light.request.BaseRequest;
import com.pririvia.io.network.light.request.BaseResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests one at a time off the main thread and hands each response to its callback on the
 * main thread. A request that left no response gets its failed response (result 2).
 */
public class LightRequest {

    public interface ResponseCallback {
        void onResponse(BaseResponse response);
    }

    private static LightRequest instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created on first use; the method is synchronized so that two threads cannot create two
     * instances.
     */
    public static synchronized LightRequest getInstance() {
        if (instance == null) {
            instance = new LightRequest();
        }
        return instance;
    }

    public void sendRequest(final BaseRequest request, Context context, final ResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request.doRequest();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // A request that set no response, because it threw or never got a reply, gets its
                // type's failed response here, so the callback always receives a response.
                if (request.getResponse() == null) {
                    request.generateFailedResponse();
                }
                final BaseResponse response = request.getResponse();
                // With no callback, the response is dropped.
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                }
            }
        });
    }
}
