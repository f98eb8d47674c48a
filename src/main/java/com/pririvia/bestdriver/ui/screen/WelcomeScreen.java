package com.pririvia.bestdriver.ui.screen;

import android.content.Intent;
import android.os.Bundle;

import com.drivewayca.R;
import com.pririvia.bestdriver.ui.FragmentNavigator;
import com.pririvia.bestdriver.ui.screen.fragments.SignInFragment;
import com.pririvia.bestdriver.ui.screen.fragments.TermsFragment;

/**
 * The first screens of a new driver: the terms of use, then sign-in.
 */
public class WelcomeScreen extends BaseActivity implements TermsFragment.OnTermsListener,
        SignInFragment.OnSignInListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        if (savedInstanceState == null) {
            FragmentNavigator.showFragment(this, new TermsFragment());
        }
    }

    @Override
    public void onTermsAgreed() {
        FragmentNavigator.showFragment(this, new SignInFragment());
    }

    @Override
    public void onSignInSuccess() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
