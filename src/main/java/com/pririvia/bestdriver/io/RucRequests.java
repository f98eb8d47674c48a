/*
 * Static entry points that turn app calls into light network requests. Each method builds a
 * request object, giving it an endpoint URL where one is needed, and hands it with the caller's
 * Context and callback to the shared LightRequest instance, which runs it and reports back through
 * that callback. The contact-me URL is built from AppHolder's config, while login and enrollment
 * take their base URL from the AppManager state settings.
 */
package com.pririvia.bestdriver.io;

import android.content.Context;

import com.pririvia.app.AppManager;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.io.light.ContactMeRequest;
import com.pririvia.bestdriver.io.light.RucEnrollmentRequest;
import com.pririvia.bestdriver.io.light.RucLoginRequest;
import com.pririvia.bestdriver.io.light.TipsRequest;
import com.pririvia.io.network.NetworkRequests;
import com.pririvia.io.network.light.LightRequest;

public class RucRequests extends NetworkRequests {
    public static void sendContactMe(String phoneNumber, String name, String insuranceCompany,
                                     String email, String description, Context context,
                                     LightRequest.ResponseCallback callback) {
        // The relative path is appended with no separator, so the base URL must carry its own
        // trailing slash; a base ending in "/" gives a URL ending in "/v1/ruc/contact_me".
        String url = AppHolder.getConfig().getBaseUrl() + "v1/ruc/contact_me";
        ContactMeRequest request = new ContactMeRequest(phoneNumber, name, insuranceCompany, email, description, url);
        LightRequest.getInstance().sendRequest(request, context, callback);
    }

    public static void sendLogin(String phoneNumber, String verificationCode, Context context,
                                 LightRequest.ResponseCallback callback) {
        String regUrl = AppManager.getInstance().getState().getSettings().getBaseUrl() + "v1/ruc/login";
        RucLoginRequest request = new RucLoginRequest(phoneNumber, verificationCode, regUrl);
        LightRequest.getInstance().sendRequest(request, context, callback);
    }

    public static void sendEnrollment(Context context,
                                      LightRequest.ResponseCallback callback) {
        String url = AppManager.getInstance().getState().getSettings().getBaseUrl() + "v1/ruc/get_enrollment";
        RucEnrollmentRequest request = new RucEnrollmentRequest(url);
        LightRequest.getInstance().sendRequest(request, context, callback);
    }

    public static void sendTips(int tripTipsVersion, Context context,
                                LightRequest.ResponseCallback callback) {
        // No URL is passed here; TipsRequest looks up the trip-tips URL from the config only when
        // it runs.
        TipsRequest request = new TipsRequest(tripTipsVersion);
        LightRequest.getInstance().sendRequest(request, context, callback);
    }
}
