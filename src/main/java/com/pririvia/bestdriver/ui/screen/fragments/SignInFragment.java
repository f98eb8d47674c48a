/*
 * Collects a 10-digit phone number and a code, checks them and the network, then starts a
 * registration service with a callback that reports the result back to this fragment. The sign-in
 * button calls onSignInClick, which hides the keyboard, runs validateInput and, if that passes,
 * calls signIn. signIn opens a blocking progress dialog and passes both strings plus a
 * LoginCallback to startRegistration. The callback's onSuccess or onError closes that dialog, so
 * showProgress must set progressDialog before the service can answer. A layout listener and a
 * focus listener scroll the form so the sign-in button stays visible above the soft keyboard.
 */
package com.pririvia.bestdriver.ui.screen.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.pririvia.app.AppManager;
import com.pririvia.app.LoginCallback;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.app.service.RucRegistratorService;
import com.pririvia.bestdriver.ui.FragmentNavigator;
import com.pririvia.bestdriver.ui.view.CenteredTextDrawable;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.io.network.NetworkUtils;
import com.drivewayca.R;

public class SignInFragment extends Fragment {

	/**
	 * Implemented by the host activity to learn of a successful sign-in; the fragment checks with
	 * instanceof, so an activity without it is simply not told.
	 */
	public interface OnSignInListener {
		void onSignInSuccess();
	}

	/**
	 * Inflated once and kept across onCreateView calls, so the view lookups and button listeners
	 * inside the null check run only the first time.
	 */
	ViewGroup rootView;

	/**
	 * Height of the root view at its first global layout, taken as the height with no keyboard
	 * open; 0 means not measured yet.
	 */
	private int initialHeight = 0;

	private EditText codeInput;
	private EditText phoneInput;
	private Button signInButton;
	private Button helpButton;

	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(R.layout.signin_overlay_new, container, false);

			codeInput = rootView
					.findViewById(R.id.input_code);
			phoneInput = rootView
					.findViewById(R.id.input1_phone);

			// The prefix spinner only shows a fixed +1 and is disabled; isValidPhone prepends the
			// same +1 itself.
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
					getContext(), android.R.layout.simple_spinner_item,
					new String[] { "+1" });
			spinnerArrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner prefixSpinner = rootView
					.findViewById(R.id.input1_dummy);
			prefixSpinner.setAdapter(spinnerArrayAdapter);
			prefixSpinner.setEnabled(false);

			helpButton = rootView.findViewById(R.id.button_help);
			signInButton = rootView.findViewById(R.id.button_sign_in);

			helpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ContactMeFragment fragment = new ContactMeFragment();
					Bundle data = new Bundle();
					// Passes whatever is in the phone field, possibly empty, to the contact screen
					// under the key phone.
					data.putString("phone", phoneInput.getText().toString());
					fragment.setArguments(data);
					FragmentNavigator.navigateTo(getActivity(), fragment);
				}
			});
			signInButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onSignInClick(view);
				}
			});
		}

		// On the first layout pass this records the unobscured height. On later passes a smaller
		// height is read as the keyboard being open, and if the code field has focus the
		// ScrollView scrolls to a y of the button's top margin plus its height. The root layout
		// must be a ScrollView for these casts to work.
		final ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (initialHeight == 0) {
					initialHeight = rootView.getHeight();
				} else {
					if (rootView.getHeight() < initialHeight) {
						// keyboard shown
						if (getActivity() != null
								&& getActivity().getCurrentFocus() == codeInput) {
							ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) signInButton
									.getLayoutParams();
							((ScrollView) rootView).smoothScrollTo(0,
									lp.topMargin + signInButton.getHeight());
						}
					}
				}
			}
		};
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				keyboardListener);

		// Does the same scroll when the code field gains focus, but only if the view is not
		// already scrolled at least that far; this covers focus changes that bring no new layout
		// pass.
		codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) signInButton
							.getLayoutParams();
					if (((ScrollView) rootView).getScrollY() < lp.topMargin
							+ signInButton.getHeight()) {
						((ScrollView) rootView).smoothScrollTo(0,
								lp.topMargin + signInButton.getHeight());
					}
				}
			}
		});

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home icon leaves sign-in for the home screen and consumes the event.
		case android.R.id.home:
			FragmentNavigator.navigateHome(getActivity());
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Assumes the host is an AppCompatActivity that has a support action bar.
		android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();

		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);

		actionBar.setHomeAsUpIndicator(0);
		actionBar.setBackgroundDrawable(null);
		// The title text ends up hidden; the title is instead drawn by the centered drawable set
		// as the action bar background.
		actionBar.setDisplayShowTitleEnabled(false);

		CenteredTextDrawable titleDrawable = new CenteredTextDrawable(getString(R.string.signin_title));
		titleDrawable.setGravity(Gravity.CENTER);
		actionBar.setBackgroundDrawable(titleDrawable);

		setHasOptionsMenu(true);
	}

	public void onSignInClick(View v) {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden first, whether or not validation then passes.
		imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
		if (validateInput()) {
			// Each failure path ends in an alert and no service call: input errors alert inside
			// validateInput, and a missing network shows the connection message here.
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				signIn();
			} else {
				showAlert("", getString(R.string.check_connection_message));
			}
		}
	}

	private void signIn() {
		EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.app_login_request, phoneInput.getText().toString());
		// The dialog must exist before the service starts, because onSuccess and onError dismiss
		// progressDialog without a null check. The callback is built with a Handler created on the
		// thread that calls signIn.
		showProgress("");
		startRegistration(phoneInput.getText().toString(), codeInput.getText().toString(),
				new LoginCallback(new Handler()) {
					@Override
					public void onStatus(String status) {
					}

					@Override
					public void onSuccess() {
						progressDialog.dismiss();
						EventLogger.getInstance().reportEventWithMessage(EventLogger.EventType.app_login_success,
								AppHolder.getDriverStore().getDriverGuid());
						AppManager
								.getInstance().getState().getStore()
								.setLastLogTs(System.currentTimeMillis());
						// If the host does not implement OnSignInListener, the success is still
						// logged and the timestamp stored, but nothing else happens.
						if (getActivity() instanceof OnSignInListener) {
							((OnSignInListener) getActivity()).onSignInSuccess();
						}
					}

					@Override
					public void onError(ErrorType type, String message) {
						progressDialog.dismiss();
						EventLogger.getInstance().reportEvent(EventLogger.EventType.app_login_error);
						// Only connection_error and described_error produce an alert; any other
						// error type just closes the dialog and logs the error event.
						if (type == ErrorType.connection_error) {
							showAlert("Sign in failed.", "Please try again later");
						}
						if (type == ErrorType.described_error) {
							showAlert("Sign in failed.", message);
						}
					}
				}, getActivity());
	}

	private void startRegistration(String phone, String code,
			LoginCallback loginCallback, Context context) {
		Intent intent = new Intent(context, RucRegistratorService.class);
		// Phone and code are attached only when both are non-empty. signIn always passes
		// validated, non-empty values, so both are set on that path.
		if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)) {
			intent.putExtra("phone", phone);
			intent.putExtra("code", code);
		}
		// The callback travels inside the intent under the key receiver; this is how the service's
		// result reaches onSuccess or onError.
		intent.putExtra("receiver", loginCallback);
		intent.setAction("com.S.app.R.perform_reg");
		context.startService(intent);
	}

	/**
	 * Checks the phone first and stops there, so at most one alert is shown. Returns true only
	 * when both fields pass.
	 */
	private boolean validateInput() {
		if (isValidPhone(phoneInput.getText().toString())) {
			if (isValidCode(codeInput.getText().toString())) {
				return true;
			} else {
				showAlert("", getResources().getString(
						R.string.signin_invalid_code_text));
			}
		} else {
			showAlert("", getResources().getString(
					R.string.signin_invalid_phone_text));
		}
		return false;
	}

	/**
	 * Requires exactly 10 characters, and the number with +1 in front must pass the platform's
	 * global-number check; for example, a 9-digit entry fails on length before that check runs.
	 */
	private boolean isValidPhone(String phone) {
		return !TextUtils.isEmpty(phone)
				&& phone.length() == 10
				&& PhoneNumberUtils.isGlobalPhoneNumber("+1"
						+ phone);
	}

	private boolean isValidCode(String code) {
		return !TextUtils.isEmpty(code);
	}

	private void setProgressMessage(String message) {
		if (progressDialog != null) {
			progressDialog.setMessage(message);
		}
	}

	/**
	 * Replaces progressDialog with a new indeterminate, non-cancelable dialog that the user cannot
	 * dismiss; only the login callback closes it.
	 */
	private void showProgress(String title) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle(title);
		setProgressMessage("Validating...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Posts the dialog to the UI thread so it can be called from any thread. The dialog cannot be
	 * cancelled, and its OK button has an empty handler, so the button's only effect is the
	 * dialog's default close on click.
	 */
	private void showAlert(final String title, final String message) {
		SignInFragment.this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SignInFragment.this.getActivity());
				builder.setTitle(title)
						.setMessage(message).setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
}
