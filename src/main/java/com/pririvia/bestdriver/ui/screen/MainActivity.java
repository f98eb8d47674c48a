/*
 * Builds the drawer and the first home fragment, and defers intent actions until the activity has
 * resumed. An intent that arrives at creation or through onNewIntent is parked and handled in
 * onPostResume, when fragment transactions can be committed and the home fragment exists. Each
 * intent is handled once. A drawer choice first pops back to home, then pushes a web page, so Back
 * from a page lands on home. Permission answers go to the home fragment found by its tag. The
 * public helpers let fragments set the logo, lock the drawer or read the toolbar height.
 */
package com.pririvia.bestdriver.ui.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drivewayca.R;
import com.pririvia.app.AppManager;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.ui.FragmentNavigator;
import com.pririvia.bestdriver.ui.screen.fragments.RucMainFragment;
import com.pririvia.bestdriver.ui.screen.fragments.WebPageFragment;

/**
 * The signed-in driver's screen: the vehicles' odometer readings as home, and a drawer with the
 * terms of use and the privacy policy.
 */
public class MainActivity extends BaseActivity {

    /**
     * The drawer position is the index here: 0 home, 1 terms, 2 privacy. The titles also serve as
     * the page titles.
     */
    private static final String[] DRAWER_ITEMS = {"Home", "Terms of use", "Privacy policy"};

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /** The intent whose action waits until the home screen is shown (onPostResume). */
    private Intent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        // app_name serves as both the open and the close description.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);

        final ListView drawerList = findViewById(R.id.left_drawer);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, DRAWER_ITEMS));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                // Popping home is all that position 0 does. For the other positions it keeps the
                // back stack at one page deep.
                FragmentNavigator.navigateHome(MainActivity.this);
                if (position == 1) {
                    showWebPage(DRAWER_ITEMS[1], AppHolder.getConfig().getTermsOfUseUrl(),
                            getString(R.string.default_url_terms));
                } else if (position == 2) {
                    showWebPage(DRAWER_ITEMS[2], AppHolder.getConfig().getPrivacyPolicyUrl(),
                            getString(R.string.default_url_privacy_policy));
                }
            }
        });

        // Runs only on a fresh start. After recreation the fragment manager restores
        // RucMainFragment itself, and the old intent is not handled again. commitNow adds the
        // fragment synchronously, so the tag lookup in handleIntent finds it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new RucMainFragment(), RucMainFragment.TAG).commitNow();
            pendingIntent = getIntent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent; its action still waits for
        // onPostResume.
        setIntent(intent);
        pendingIntent = intent;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (pendingIntent != null) {
            handleIntent(pendingIntent);
            // Cleared after handling, so a later resume, such as coming back from the camera, does
            // not repeat the action.
            pendingIntent = null;
        }
    }

    /**
     * action_open_cap opens the odometer capture for the vehicle in "vin"; action_new_ver offers
     * the new version.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        if ("action_open_cap".equals(intent.getAction())) {
            String vin = intent.getStringExtra("vin");
            if (vin != null) {
                // Without a vin, the store's current session vin is left as it is.
                AppHolder.getDriverStore().setSessionCarVin(vin);
            }
            // Pops any web page first, so the home fragment is the one shown when the capture
            // starts.
            FragmentNavigator.navigateHome(this);
            Fragment home = getSupportFragmentManager().findFragmentByTag(RucMainFragment.TAG);
            // instanceof also rejects null, which happens when no fragment carries the tag.
            if (home instanceof RucMainFragment) {
                ((RucMainFragment) home).startCapture();
            }
        } else if ("action_new_ver".equals(intent.getAction())) {
            // Built anew each time such an intent is handled. Later only dismisses the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.new_version_notification_title)
                    .setMessage(R.string.new_version_notification_message)
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // the app's page in the store, as MarketVersionRequest reads it
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    AppManager.getInstance().getState().getSettings().getMarketUrl()
                                            + "store/apps/details?id=" + getPackageName())));
                        }
                    })
                    .setNegativeButton("Later", null)
                    .show();
        }
    }

    /**
     * url is the page the config names, secUrl the page in the app's assets that WebPageFragment
     * falls back to (and, while its useSecondaryUrl stays set, shows).
     */
    private void showWebPage(String title, String url, String secUrl) {
        WebPageFragment page = new WebPageFragment();
        // The title, url and sec_url keys go in the arguments bundle, so the fragment gets them
        // back after recreation.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        args.putString("sec_url", secUrl);
        page.setArguments(args);
        FragmentNavigator.navigateTo(this, page);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the state is restored makes the toggle's icon match whether the drawer is
        // open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button to open or close the drawer; every other item goes to
        // the base class.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Passes camera permission answers on to the home fragment that asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answer is forwarded only to the fragment tagged as home; no other fragment gets it
        // from here.
        Fragment home = getSupportFragmentManager().findFragmentByTag(RucMainFragment.TAG);
        if (home != null) {
            home.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void setToolbarLogo(Drawable logo) {
        getSupportActionBar().setLogo(logo);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // A null logo turns logo display off, leaving the home area shown without one.
        getSupportActionBar().setDisplayUseLogoEnabled(logo != null);
    }

    public void lockDrawer() {
        // The drawer stays shut against swipes until unlockDrawer is called.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    public int getToolbarHeight() {
        int height = getSupportActionBar().getHeight();
        // getHeight is 0 before the bar is laid out. The theme's actionBarSize then stands in, and
        // if that attribute is absent as well, the result is 0.
        if (height == 0) {
            TypedArray a = obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            height = a.getDimensionPixelSize(0, 0);
            a.recycle();
        }
        return height;
    }
}
