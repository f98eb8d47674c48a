/*
 * Starts the app's launcher Activity under Robolectric from the intent the package manager
 * resolves for the app's package. It checks that this Activity is SplashScreen, draws it with
 * native graphics, and saves the picture through Snapshots. It then checks that the first screen
 * shown is titled Permissions.
 */
package com.pririvia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;

import org.robolectric.RuntimeEnvironment;

import com.pririvia.bestdriver.ui.screen.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does (the Application, then the launcher Activity of the
 * manifest) and saves what it shows to target/launcher.png: mvn -q test -Dtest=LaunchTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void launcherShowsTheFirstPermissionPage() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The launch intent comes from the manifest's launcher entry, so a change there shows up
        // here as a different component class.
        Intent launch = pm.getLaunchIntentForPackage("com.drivewayca");
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        // setup() takes the Activity through create, start, resume and visible, so the window is
        // attached before the snapshot.
        Activity activity = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        Snapshots.save(activity, "launcher");
        // The cast is needed because getSupportActionBar belongs to AppCompatActivity, and the
        // title is read only after the screen has been drawn.
        assertEquals("Permissions", ((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }
}
