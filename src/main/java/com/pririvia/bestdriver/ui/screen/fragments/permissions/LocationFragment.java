package com.pririvia.bestdriver.ui.screen.fragments.permissions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drivewayca.R;
import com.pririvia.bestdriver.ui.FragmentNavigator;

public class LocationFragment extends Fragment {
  View rootView;

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle state) {
    // The inflated view is cached, so coming back to this fragment reuses it and the click
    // listener is attached only once.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_location, parent, false);

      Button next = rootView.findViewById(R.id.button_next);

      next.setOnClickListener(
        new View.OnClickListener() {
          public void onClick (View view) {
            Fragment fragment = new PhoneFragment();
            FragmentNavigator.showFragment(getActivity(), fragment);
          }
        }
      );
    }
    return rootView;
  }

  @Override
  public void onStart () {
    super.onStart();

    // This runs on every start, so the string is applied again each time the fragment becomes
    // visible. The cast throws if the host activity is not an AppCompatActivity.
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    activity.getSupportActionBar().setTitle("Permissions");
  }
}
