/*
 * The shown fragment sets the callback. Setting it invalidates the menu, so onCreateOptionsMenu
 * runs again with the new callback. Passing null drops the fragment's items on the next rebuild.
 */
package com.pririvia.bestdriver.ui.screen;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * A screen whose options menu the shown fragment may supply.
 */
public class BaseActivity extends AppCompatActivity {

    public interface OptionsMenuCallback {
        void inflateMenu(MenuInflater inflater, Menu menu);
    }

    private OptionsMenuCallback optionsMenuCallback;

    public void setOptionsMenuCallback(OptionsMenuCallback callback) {
        optionsMenuCallback = callback;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (optionsMenuCallback != null) {
            optionsMenuCallback.inflateMenu(getMenuInflater(), menu);
        }
        // The callback only adds items; the base class's return value decides whether the menu is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }
}
