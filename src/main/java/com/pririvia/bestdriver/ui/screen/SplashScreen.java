package com.pririvia.bestdriver.ui.screen;

import android.content.Intent;
import android.os.Bundle;

import com.drivewayca.R;
import com.pririvia.app.DeviceInfo;
import com.pririvia.bestdriver.ui.FragmentNavigator;
import com.pririvia.bestdriver.ui.screen.fragments.permissions.LocationFragment;
import com.pririvia.coord.PermissionManager;

/**
 * The launcher: a signed-in driver goes to the main screen; a new one first through the
 * permission pages, which lead to the welcome screen, while the permissions are asked for.
 */
public class SplashScreen extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DeviceInfo.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_content);
        if (savedInstanceState == null) {
            FragmentNavigator.showFragment(this, new LocationFragment());
            PermissionManager.requestAllPermissions(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.onPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
