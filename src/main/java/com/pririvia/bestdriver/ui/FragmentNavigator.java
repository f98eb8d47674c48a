/*
 * Every method works on the support FragmentManager and the content_frame container. showFragment
 * and navigateTo differ only in whether the replace goes on the back stack. The commits allow
 * state loss, so a transaction made after the state was saved still applies but is not kept if the
 * activity is restored.
 */
package com.pririvia.bestdriver.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.drivewayca.R;

/**
 * Moves between the fragments that a screen shows in its content frame.
 */
public class FragmentNavigator {

    /**
     * Shows the fragment in place of the current one.
     */
    public static void showFragment(FragmentActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    /**
     * Shows the fragment as a sub-screen that Back or Up returns from.
     */
    public static void navigateTo(FragmentActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Returns to the screen's first fragment.
     */
    public static void navigateHome(FragmentActivity activity) {
        // An inclusive pop with a null name clears the whole back stack. It runs immediately, so
        // the caller's next transaction starts from the first fragment.
        activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
