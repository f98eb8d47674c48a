package com.pririvia.bestdriver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.drivewayca.R;
import com.pririvia.Rig;
import com.pririvia.Snapshots;
import com.pririvia.app.DeviceInfo;
import com.pririvia.bestdriver.app.service.RucRegistratorService;
import com.pririvia.bestdriver.ui.screen.MainActivity;
import com.pririvia.bestdriver.ui.screen.SplashScreen;
import com.pririvia.bestdriver.ui.screen.WelcomeScreen;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The screens' jobs, each from the app's launcher (or the notification that opens the screen),
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Rig.App.class)
public class ScreensTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Rig.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Rig.server.stop();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String lastAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private static Activity next(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The launcher, the permission pages and the terms, up to the sign-in page. */
    private static Activity toSignIn() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // the driver allows what the app asks for
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(asked));
        shadowOf(splash.getApplication()).grantPermissions(asked);
        splash.onRequestPermissionsResult(200, asked, new int[] {0, 0});
        assertEquals(null, lastAlert());
        shadowOf(splash).getNextStartedActivity();
        click(splash, R.id.button_next);
        Snapshots.save(splash, "permissions_phone");
        click(splash, R.id.button_next);
        assertTrue(splash.isFinishing());
        Activity welcome = next(splash, WelcomeScreen.class);
        Snapshots.save(welcome, "terms");
        click(welcome, R.id.checkbox_agree);
        click(welcome, R.id.button_next);
        return welcome;
    }

    @Test
    public void newDriverSignsInThroughThePermissionPagesAndTerms() throws Exception {
        Activity welcome = toSignIn();
        Snapshots.save(welcome, "signin");
        click(welcome, R.id.button_sign_in);
        assertEquals(welcome.getString(R.string.signin_invalid_phone_text), lastAlert());
        type(welcome, R.id.input1_phone, "5550100001");
        click(welcome, R.id.button_sign_in);
        assertEquals(welcome.getString(R.string.signin_invalid_code_text), lastAlert());

        type(welcome, R.id.input_code, "9999");
        click(welcome, R.id.button_sign_in);
        Rig.runService(RucRegistratorService.class);
        Rig.waitUntil(() -> "Wrong phone number or code".equals(lastAlert()));

        type(welcome, R.id.input_code, "1234");
        click(welcome, R.id.button_sign_in);
        Rig.runService(RucRegistratorService.class);
        Rig.waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertTrue(DeviceInfo.isLoggedIn());
        next(welcome, MainActivity.class);
        assertTrue(welcome.isFinishing());

        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
