/*
 * Sets up the app's shared services when the process starts. After a device check it initialises
 * the SDK config and starts AppManager with a notifier, config and store. It then starts tips,
 * uploads and the session.
 */
package com.pririvia.bestdriver;

import android.app.Application;
import android.os.Build;

import com.pririvia.app.AppContainer;
import com.pririvia.app.AppManager;
import com.pririvia.bestdriver.app.TripNotifier;
import com.pririvia.bestdriver.app.conf.AppConfig;
import com.pririvia.bestdriver.app.conf.TipsManager;
import com.pririvia.bestdriver.app.service.RucOdoUploaderService;
import com.pririvia.bestdriver.storage.DriverStore;
import com.pririvia.sdk.SdkConfig;

public class DriverApplication extends Application {
    public static final String CANONICAL_NAME = DriverApplication.class.getCanonicalName();

    @Override
    public void onCreate() {
        super.onCreate();

        // Ends the process before any setup when Build.BRAND or Build.MODEL is "generic", ignoring
        // case, so nothing below runs on such builds.
        if (Build.BRAND.equalsIgnoreCase("generic") || Build.MODEL.equalsIgnoreCase("generic")){
            System.exit(0);
        }

        SdkConfig.init(null, getApplicationContext());

        AppManager.start(this,
                new AppContainer(
                        new TripNotifier(),
                        new AppConfig(),
                        new DriverStore(getApplicationContext())));

        TipsManager.start(this, false);

        RucOdoUploaderService.startUpload("sc_an_up", this);

        // AppManager.getInstance here depends on the start call above having run first.
        AppManager.getInstance().getState().getSession().onResume(this);
    }
}
