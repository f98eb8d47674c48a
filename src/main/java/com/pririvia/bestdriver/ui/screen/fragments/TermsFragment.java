/*
 * Shows terms text in a WebView with an agree checkbox that enables a Next button, and notifies
 * the host activity when Next is pressed. With useLocalContent set, the page comes from a bundled
 * asset chosen by pageType. Otherwise the privacy policy URL from the app config is loaded, with a
 * progress dialog covering the load, and any HTTP or network error falls back to the same local
 * asset.
 */
package com.pririvia.bestdriver.ui.screen.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.pririvia.bestdriver.app.AppHolder;
import com.drivewayca.R;

public class TermsFragment extends Fragment {

	public interface OnTermsListener {
		void onTermsAgreed();
	}

	private ViewGroup rootView;
	private WebView webView;
	private ProgressDialog progressDialog;
	/**
	 * Selects the local asset: 0 loads terms, 1 loads privacy, and any other value loads nothing.
	 * It keeps its default of 0 unless assigned.
	 */
	private int pageType;
	private boolean useLocalContent = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(R.layout.terms_overlay,
					container, false);

			webView = rootView.findViewById(R.id.policy_terms_view);
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			final CheckBox agreeCheckBox = rootView
					.findViewById(R.id.checkbox_agree);
			final Button nextButton = rootView.findViewById(R.id.button_next);
			agreeCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Next is enabled exactly while the box is checked; its starting state comes
					// from the layout.
					nextButton.setEnabled(((CheckBox)view).isChecked());
				}
			});
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Nothing happens if the host activity does not implement OnTermsListener.
					if (getActivity() instanceof OnTermsListener) {
						((OnTermsListener) getActivity()).onTermsAgreed();
					}
				}
			});
		}

		rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		if (useLocalContent) {
			loadLocalContent();
		} else {
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// Avoids stacking a second dialog when a new page starts while one is still
					// showing.
					if (progressDialog == null || !progressDialog.isShowing()) {
						progressDialog = ProgressDialog.show(getActivity(),
								"Loading", "Please wait for a moment...");
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Makes the WebView background fully transparent, since the alpha byte is 0.
					view.setBackgroundColor(0x00ffffff);

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				@Override
				public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
					super.onReceivedHttpError(view, request, errorResponse);
					loadLocalContent();
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					loadLocalContent();
				}
			});

			webView.loadUrl(AppHolder.getConfig().getPrivacyPolicyUrl());
		}

		return rootView;
	}

	private void loadLocalContent() {
		// Closes any dialog left open by a remote load before switching to the local page.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		String localPageUri = null;
		switch (pageType) {
			case 0:
				localPageUri = "file:///android_asset/terms.html";
				break;
			case 1:
				localPageUri = "file:///android_asset/privacy.html";
				break;
			default:
				break;
		}
		if (localPageUri != null) {
			webView.loadUrl(localPageUri);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home item is consumed without any navigation, so pressing it does nothing on
			// this screen.
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();

		// Home and up are both hidden, leaving a plain text title with the default background.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);

		actionBar.setHomeAsUpIndicator(0);
		actionBar.setBackgroundDrawable(null);
		
		actionBar.setTitle(getString(R.string.terms_title));

		setHasOptionsMenu(true);

	}

}
