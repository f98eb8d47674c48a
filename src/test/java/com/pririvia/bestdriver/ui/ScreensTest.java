/*
 * Drives the app's screens end to end under Robolectric. Each test builds activities, clicks and
 * types through the shared helpers, and follows each recorded activity start from one screen to
 * the next. Work done off the main thread, such as the registration, contact and odometer upload
 * requests, is run with Rig.runService and awaited with StandIn.waitFor. uploads() counts what
 * reached an endpoint by the files kept under the StandIn data directory. toSignIn walks from the
 * splash screen to the sign-in page, and signIn registers a driver without the UI, so later tests
 * start already signed in.
 */
package com.pririvia.bestdriver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drivewayca.R;
import com.pririvia.Rig;
import com.pririvia.Snapshots;
import com.pririvia.StandIn;
import com.pririvia.app.DeviceInfo;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.app.data.VehicleStore;
import com.pririvia.bestdriver.app.receiver.SnapshotNotificationHandler;
import com.pririvia.bestdriver.app.service.RucOdoUploaderService;
import com.pririvia.bestdriver.app.service.RucRegistratorService;
import com.pririvia.bestdriver.ui.screen.CameraActivity;
import com.pririvia.bestdriver.ui.screen.CapturedPhotoHolder;
import com.pririvia.bestdriver.ui.screen.MainActivity;
import com.pririvia.bestdriver.ui.screen.SplashScreen;
import com.pririvia.bestdriver.ui.screen.WelcomeScreen;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The screens' jobs, each from the app's launcher (or the notification that opens the screen),
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * A JUnit rule, so it is set up around every test; its data directory is where uploads() looks
     * for what the app sent.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * File.list returns null when the endpoint's folder does not exist yet, so an endpoint that
     * received nothing counts as an empty array instead of failing the test.
     */
    private String[] uploads(String endpoint) {
        String[] names = new File(new File(standIn.dataDir(), "uploads"), endpoint).list();
        return names == null ? new String[0] : names;
    }

    /**
     * Draining the main looper after the click means handlers, dialogs and activity starts posted
     * by the click have already run before the next assertion.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text and idles nothing; the value is read when a later click or menu item
     * runs.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the current text of any TextView, including EditText fields and labels.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null both when no framework AlertDialog was shown and when the newest one is already
     * dismissed, so a stale dialog from an earlier step never matches a later expected message.
     */
    private static String lastAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Pops the next recorded activity start, fails unless it targets expected, and then creates,
     * starts and resumes that activity with the same intent, as the system would.
     */
    private static Activity next(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The launcher, the permission pages and the terms, up to the sign-in page. */
    private static Activity toSignIn() throws Exception {
        // The splash asks for its permissions during setup, which is why a requested permission is
        // already recorded on the next line.
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // the driver allows what the app asks for
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(asked));
        // Both steps are needed: the callback only receives the result array, while later
        // permission checks read the application's granted set; 0 is PERMISSION_GRANTED for both
        // entries.
        shadowOf(splash.getApplication()).grantPermissions(asked);
        splash.onRequestPermissionsResult(200, asked, new int[] {0, 0});
        // A full grant shows no alert; the refused case is covered by
        // refusedPermissionsLeadToTheAppSettings.
        assertEquals(null, lastAlert());
        // Discards any activity start the splash recorded after the grant, so that next() later
        // reads the WelcomeScreen start.
        shadowOf(splash).getNextStartedActivity();
        // The first next button pages forward; the second one finishes the splash and starts
        // WelcomeScreen.
        click(splash, R.id.button_next);
        Snapshots.save(splash, "permissions_phone");
        click(splash, R.id.button_next);
        assertTrue(splash.isFinishing());
        Activity welcome = next(splash, WelcomeScreen.class);
        Snapshots.save(welcome, "terms");
        // The agree box is checked before the terms' next button, which leads to the sign-in page.
        click(welcome, R.id.checkbox_agree);
        click(welcome, R.id.button_next);
        return welcome;
    }

    @Test
    public void newDriverSignsInThroughThePermissionPagesAndTerms() throws Exception {
        Activity welcome = toSignIn();
        Snapshots.save(welcome, "signin");
        // With both fields empty the phone is rejected first; with only the phone typed the code
        // is rejected next, both without running the registration service.
        click(welcome, R.id.button_sign_in);
        assertEquals(welcome.getString(R.string.signin_invalid_phone_text), lastAlert());
        type(welcome, R.id.input1_phone, "5550100001");
        click(welcome, R.id.button_sign_in);
        assertEquals(welcome.getString(R.string.signin_invalid_code_text), lastAlert());

        type(welcome, R.id.input_code, "9999");
        click(welcome, R.id.button_sign_in);
        // The click starts RucRegistratorService and Rig.runService runs it; the rejection text
        // comes back from the server as an alert, so waitFor polls for it.
        Rig.runService(RucRegistratorService.class);
        StandIn.waitFor(() -> "Wrong phone number or code".equals(lastAlert()));

        type(welcome, R.id.input_code, "1234");
        click(welcome, R.id.button_sign_in);
        Rig.runService(RucRegistratorService.class);
        // An accepted code ends with a MainActivity start and the logged-in flag set.
        StandIn.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertTrue(DeviceInfo.isLoggedIn());
        next(welcome, MainActivity.class);
        assertTrue(welcome.isFinishing());

        // With the driver logged in and permissions granted, a new launch of the splash skips the
        // permission pages and terms and goes straight to MainActivity.
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsLeadToTheAppSettings() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // -1 is PERMISSION_DENIED for both entries; the help alert appears, and its negative
        // button ends the splash.
        splash.onRequestPermissionsResult(200, asked, new int[] {-1, -1});
        assertEquals(splash.getString(com.pririvia.R.string.string_help_text), lastAlert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void helpSendsTheContactForm() throws Exception {
        Activity welcome = toSignIn();
        type(welcome, R.id.input1_phone, "5550100009");
        click(welcome, R.id.button_help);
        // The phone typed on the sign-in page is copied into the contact form when help opens.
        assertEquals("5550100009", text(welcome, R.id.input2_phone));
        type(welcome, R.id.input2_name, "Ann Lee");
        type(welcome, R.id.input2_insurance_company_name, "Acme Insurance");
        type(welcome, R.id.input2_email, "ann@example.com");
        Snapshots.save(welcome, "contact_me");
        shadowOf(welcome).clickMenuItem(R.id.send_feedback);
        // Sending without feedback text shows the popup message with a leading dash and uploads
        // nothing, as the single stored file later confirms.
        assertEquals("-" + welcome.getString(R.string.contact_me_popup_message), lastAlert());

        type(welcome, R.id.input2_feedback, "Please call me about my policy.");
        shadowOf(welcome).clickMenuItem(R.id.send_feedback);
        String sent = welcome.getString(R.string.sign_in_contact_me_ok_text);
        // The confirmation only appears once the server has stored the message, which is then the
        // single file under contact_me.
        StandIn.waitFor(() -> sent.equals(lastAlert()));
        assertEquals(1, uploads("contact_me").length);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the alert returns to the sign-in page.
        assertTrue(welcome.findViewById(R.id.button_sign_in).isShown());

        // a second message, and the phone is turned before its reply comes
        click(welcome, R.id.button_help);
        type(welcome, R.id.input2_name, "Ann Lee");
        type(welcome, R.id.input2_insurance_company_name, "Acme Insurance");
        type(welcome, R.id.input2_email, "ann@example.com");
        type(welcome, R.id.input2_feedback, "Please call me.");
        shadowOf(welcome).clickMenuItem(R.id.send_feedback);
        // The activity is recreated while the second request is outstanding; the test passes as
        // long as the reply, delivered when the looper is drained below, raises nothing.
        welcome.recreate();
        StandIn.waitFor(() -> uploads("contact_me").length == 2);
        Thread.sleep(500); // the reply follows the stored message
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A driver signed in, as SignInFragment's start of the registration service does it. */
    private static void signIn() throws Exception {
        // The same registration request the sign-in page sends, started straight on the
        // application with no screens built.
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, RucRegistratorService.class).setAction("com.S.app.R.perform_reg")
                .putExtra("phone", "5550100001").putExtra("code", "1234"));
        Rig.runService(RucRegistratorService.class);
        // Waiting on both conditions means later tests see the vehicle list and a terms URL
        // starting with http, not merely a finished registration.
        StandIn.waitFor(() -> !VehicleStore.loadVehicles().isEmpty()
                && AppHolder.getConfig().getTermsOfUseUrl().startsWith("http"));
    }

    @Test
    public void mainScreenShowsTheVehicleAndTheTermsAndPrivacyPages() throws Exception {
        signIn();
        // After signIn, the splash forwards straight to MainActivity.
        MainActivity main = (MainActivity) next(Robolectric.buildActivity(SplashScreen.class).setup().get(),
                MainActivity.class);
        // The spinner shows the signed-in driver's vehicle, and with no reading stored yet the
        // odometer shows the not-available text.
        assertEquals("Toyota Corolla 2015", ((Spinner) main.findViewById(R.id.main_car_selector)).getSelectedItem());
        assertEquals(main.getString(R.string.ruc_main_odo_val_na), text(main, R.id.main_odo_value));
        Snapshots.save(main, "main");

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Each row pairs a drawer title with the asset file its page loads.
        String[][] pages = {{"Terms of use", "terms.html"}, {"Privacy policy", "privacy.html"}};
        for (int i = 0; i < pages.length; i++) {
            // Positions start at 1, so drawer position 0 is not one of these pages.
            drawer.performItemClick(null, i + 1, i + 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[i][0], main.getSupportActionBar().getTitle());
            assertEquals("file:///android_asset/" + pages[i][1],
                    shadowOf((WebView) main.findViewById(R.id.web_page)).getLastLoadedUrl());
            // Opening the asset throws when the file is missing from the APK's assets, so this
            // checks the page exists and not only its URL.
            main.getAssets().open(pages[i][1]).close();
            // The home button leaves the page and shows the main view with its capture button
            // again.
            shadowOf(main).clickMenuItem(android.R.id.home);
            assertTrue(main.findViewById(R.id.capture_btn).isShown());
        }
    }

    @Test
    public void tripStatusLineFollowsLocationAndNetworkSwitches() throws Exception {
        signIn();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the status line starts off even though both location providers
        // are enabled.
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.main_trip_capture_status_off).isShown());

        // the driver switches Wi-Fi on, then location off, from the quick settings
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Changing the shadow does not notify the app, so the connectivity broadcast is sent as
        // the system would send it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.main_trip_capture_status_on).isShown());

        // Turning GPS off alone switches the status off again, though the network provider stays
        // enabled.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.main_trip_capture_status_off).isShown());
    }

    @Test
    public void odometerPhotoIsStoredAndUploaded() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(main, R.id.capture_btn);
        // The capture button, with camera permission already granted on the application, opens
        // CameraActivity.
        CameraActivity camera = (CameraActivity) next(main, CameraActivity.class);
        // the device's renderer hands the preview its surface, and Robolectric's camera opens on it
        SurfaceTexture surface = new SurfaceTexture(0);
        // The listener is called by hand, with 320 by 470 as the surface's width and height,
        // because nothing here renders the view to call it.
        camera.textureView.setSurfaceTexture(surface);
        camera.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 470);
        Snapshots.save(camera, "camera");
        click(camera, R.id.camera_overlay);
        type(camera, R.id.camera_reading, "12345");
        Snapshots.save(camera, "camera_reading");
        click(camera, R.id.camera_save);
        // Saving finishes the camera screen and leaves exactly one photo in the driver store for
        // upload.
        assertTrue(camera.isFinishing());
        assertEquals(1, AppHolder.getDriverStore().listOdometerPhotos().size());

        // Pausing and resuming makes MainActivity read the stored reading again; 12345 shows as
        // 012345, padded to six digits.
        controller.pause().resume();
        assertEquals("012345", text(main, R.id.main_odo_value));
        // The uploader works off the main thread; the stored photo is removed once its upload is
        // done.
        Rig.runService(RucOdoUploaderService.class);
        StandIn.waitFor(() -> AppHolder.getDriverStore().listOdometerPhotos().isEmpty());
        assertEquals(2, uploads("post_odometer").length); // the photo and its form fields
    }

    @Test
    public void notificationsOpenTheCaptureAndTheNewVersion() throws Exception {
        signIn();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // last year's reading, from a later day of that year than today
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // For example, on day 100 of a year the reading is dated the last day of the previous
        // year, day 365 or 366.
        lastYear.set(Calendar.DAY_OF_YEAR, lastYear.getActualMaximum(Calendar.DAY_OF_YEAR));
        // A reading of 41000 on that date makes the vehicle due, as the next-date text asserted
        // below shows.
        VehicleStore.saveOdometer("2T1BURHE0FC000001", 41000, lastYear.getTimeInMillis());
        SnapshotNotificationHandler.notifyForVins(Arrays.asList("2T1BURHE0FC000001"), app);
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The reminder's content intent is replayed into a MainActivity built directly, as tapping
        // the notification would do.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                shadowOf(reminder.contentIntent).getSavedIntent()).setup();
        assertEquals(app.getString(R.string.ruc_main_odo_date_now), text(controller.get(), R.id.main_odo_next_date));
        // Opened from the reminder, MainActivity starts CameraActivity at once, and
        // CapturedPhotoHolder holds the VIN as the photo's file name.
        next(controller.get(), CameraActivity.class);
        assertEquals("2T1BURHE0FC000001", CapturedPhotoHolder.getInstance().getFileName());

        // as TripNotifier.processFile builds it
        controller.pause().newIntent(new Intent(app, MainActivity.class).setAction("action_new_ver")
                .putExtra("extra_up_not_fired", true)).resume();
        // The new-version offer is a support-library AlertDialog, so it is found through
        // ShadowDialog rather than lastAlert.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        ((android.support.v7.app.AlertDialog) offer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the offer opens a view intent on the app's store listing under the configured
        // market URL.
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(AppHolder.getConfig().getMarketUrl() + "store/apps/details?id=com.drivewayca",
                store.getDataString());
    }
}
