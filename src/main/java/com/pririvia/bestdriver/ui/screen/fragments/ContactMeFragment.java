/*
 * Shows a contact form (phone, name, company, email, message) inside an activity that must be a
 * BaseActivity with an AppCompat action bar, and sends the form through RucRequests when the
 * menu's send item is chosen. onStart sets up the action bar and registers the fragment as the
 * activity's options menu callback, and onStop clears that callback. Sending first runs
 * validateInputs, which collects every failed field into one alert. Only when all fields pass does
 * a progress dialog open and the request go out. The response callback dismisses that dialog and
 * shows a result alert whose OK returns home only on success.
 */
package com.pririvia.bestdriver.ui.screen.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.Spinner;

import com.pririvia.bestdriver.io.RucRequests;
import com.pririvia.bestdriver.ui.FragmentNavigator;
import com.pririvia.bestdriver.ui.screen.BaseActivity;
import com.pririvia.bestdriver.ui.view.CenteredTextDrawable;
import com.pririvia.io.network.light.LightRequest;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.SimpleStatusResponse;
import com.drivewayca.R;

public class ContactMeFragment extends Fragment implements BaseActivity.OptionsMenuCallback {

    /**
     * Created anew by each showProgressDialog call and kept so the response callback can dismiss
     * it; it stays null until the first send.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept across onCreateView calls, so a returning fragment reuses the same views and keeps
     * whatever was typed.
     */
    ViewGroup rootView;
    private EditText phoneInput;
    private EditText nameInput;
    private EditText companyInput;
    private EditText emailInput;
    private EditText feedbackInput;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.contact_us_overlay,container,false);
            phoneInput = rootView.findViewById(R.id.input2_phone);
            nameInput = rootView.findViewById(R.id.input2_name);
            companyInput = rootView.findViewById(R.id.input2_insurance_company_name);
            emailInput = rootView.findViewById(R.id.input2_email);
            feedbackInput = rootView.findViewById(R.id.input2_feedback);
            // A Scroller plus ScrollingMovementMethod let a long message scroll inside the field.
            feedbackInput.setScroller(new Scroller(getContext()));
            feedbackInput.setMovementMethod(new ScrollingMovementMethod());

            // The disabled spinner only shows the fixed +1 prefix; the phone field takes the
            // remaining 10 digits, which isValidPhone checks with that prefix added.
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{"+1"});
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinner = rootView.findViewById(R.id.input2_dummy);
            spinner.setAdapter(spinnerAdapter);
            spinner.setEnabled(false);

            // Prefills the phone from an optional "phone" argument. An arguments bundle must be
            // set, since getArguments() is used without a null check.
            if (getArguments().containsKey("phone") &&
                    !TextUtils.isEmpty(getArguments().getString("phone"))) {
                phoneInput.setText(getArguments().getString("phone"));
            }
        }
        return rootView;
    }

    private void sendFeedback() {
        // Nothing is sent while any field fails; validateInputs has already shown the reasons.
        if (!validateInputs())
            return;

        // The dialog is not cancelable, so it stays up until the response callback dismisses it.
        showProgressDialog("");
        RucRequests.sendContactMe(phoneInput.getText().toString(), nameInput.getText().toString(), companyInput.getText().toString(),
                emailInput.getText().toString(), feedbackInput.getText().toString(),
                getActivity(), new LightRequest.ResponseCallback() {
                    @Override
                    public void onResponse(BaseResponse baseResponse) {
                        // A reply that comes after the fragment left its activity (e.g. a
                        // rotation) has no screen to show on; its dialog went with the activity.
                        if (!isAdded())
                            return;
                        // A result code of 1 counts as success and leads to a dialog whose OK goes
                        // home; any other code keeps the form open so it can be sent again.
                        SimpleStatusResponse response = (SimpleStatusResponse) baseResponse;
                        progressDialog.dismiss();
                        if (response.getResultCode() == 1) {
                            showResultDialog(getString(R.string.sign_in_contact_me_ok_title), getString(R.string.sign_in_contact_me_ok_text), true);
                        } else {
                            showResultDialog("","Check your connection and  try again later", false);
                        }
                    }
                });
    }

    @Override
    public void inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.feedback_buttons, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Send and home are handled here; any other item falls through to the Fragment default.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.send_feedback:
                sendFeedback();
                break;

            case android.R.id.home:
                FragmentNavigator.navigateHome(getActivity());
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is drawn as a centred drawable set as the action bar background. The cast
        // assumes an AppCompatActivity that has a support action bar.
        android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        actionBar.setBackgroundDrawable(null);
        CenteredTextDrawable centeredTextDrawable = new CenteredTextDrawable(getString(R.string.contact_me_title));
        centeredTextDrawable.setGravity(Gravity.CENTER);
        actionBar.setBackgroundDrawable(centeredTextDrawable);

        ((BaseActivity) getActivity()).setOptionsMenuCallback(this);
        setHasOptionsMenu(true);
    }

    /**
     * Requires exactly 10 characters. For example, "4165550123" becomes "+14165550123" for the
     * global number check, while 9 or 11 digits, or a number already starting with +1, fail the
     * length test.
     */
    private boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && phone.length() == 10 &&
                PhoneNumberUtils.isGlobalPhoneNumber("+1"+phone);
    }

    private boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * After trimming, a space must appear past the first character. So "Ann Lee" passes (index 3)
     * and "Ann" fails (-1); trimming rules out a leading space.
     */
    private boolean isValidName(String name) {
        name = name.trim();
        return !TextUtils.isEmpty(name) && name.indexOf(" ") > 0;
    }


    /**
     * Checks every field before deciding, so one alert lists each problem as its own "-" line. The
     * company is trimmed before its empty check; the message is not.
     */
    private boolean validateInputs() {
        StringBuilder sb = new StringBuilder();
        if (!isValidPhone(phoneInput.getText().toString())) {
            sb.append("-").append(getString(R.string.contact_me_popup_phone)).append("\n");
        }

        if (!isValidName(nameInput.getText().toString())) {
            sb.append("-").append(getString(R.string.contact_me_popup_name)).append("\n");
        }

        if (TextUtils.isEmpty(companyInput.getText().toString().trim())) {
            sb.append("-").append(getString(R.string.contact_me_popup_company)).append("\n");
        }

        if (!isValidEmail(emailInput.getText().toString())) {
            sb.append("-").append(getString(R.string.contact_me_popup_email)).append("\n");
        }

        if (TextUtils.isEmpty(feedbackInput.getText().toString())) {
            // This item comes last, so it gets no trailing newline.
            sb.append("-").append(getString(R.string.contact_me_popup_message));
        }

        if (sb.length() > 0) {
            showResultDialog("", sb.toString(), false);
            return false;
        }
        return true;
    }

    /**
     * Guarded so that a call made before any dialog exists does nothing.
     */
    private void setProgressMessage(String message) {
        if (progressDialog != null)
            progressDialog.setMessage(message);
    }
    private void showProgressDialog(String title) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(title);
        setProgressMessage("Sending...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Clearing the callback before super.onStop means the activity no longer holds this fragment
     * as its menu callback once the fragment has stopped.
     */
    @Override
    public void onStop() {
        ((BaseActivity) getActivity()).setOptionsMenuCallback(null);
        super.onStop();
    }

    /**
     * Posted with runOnUiThread so it can be called from the network callback as well as from UI
     * code. The alert cannot be cancelled, and when finish is set its OK navigates home.
     */
    private void showResultDialog(final String title, final String message, final boolean finish) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finish)
                            FragmentNavigator.navigateHome(getActivity());
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
}
