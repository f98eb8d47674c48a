/*
 * Displays a web page whose address, fallback address and title come from the fragment arguments
 * under url, sec_url and title, so the arguments must be set before the fragment is shown. With
 * useSecondaryUrl set, only the sec_url page is loaded. Otherwise url is loaded with a progress
 * dialog while it loads, and any HTTP or network error switches to sec_url. onStart turns the host
 * MainActivity's toolbar into an up-navigation bar with the drawer locked.
 */
package com.pririvia.bestdriver.ui.screen.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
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

import com.pririvia.bestdriver.ui.FragmentNavigator;
import com.pririvia.bestdriver.ui.ThemeColors;
import com.pririvia.bestdriver.ui.screen.MainActivity;
import com.drivewayca.R;

public class WebPageFragment extends Fragment {

	private ViewGroup rootView;
	private WebView webView;
	private ProgressDialog progressDialog;
	/**
	 * Set at construction and never changed here; true skips the primary url entirely.
	 */
	private boolean useSecondaryUrl = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(R.layout.webpage_overlay,
					container, false);

			webView = rootView.findViewById(R.id.web_page);
		}

		if (useSecondaryUrl) {
			loadSecondaryUrl();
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
					view.setBackgroundColor(0x00ffffff);

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				@Override
				public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
					super.onReceivedHttpError(view, request, errorResponse);
					// On an error the fallback page is loaded; loadSecondaryUrl also closes the
					// progress dialog.
					loadSecondaryUrl();
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					loadSecondaryUrl();
				}
			});

			String url = getArguments().getString("url");
			webView.loadUrl(url);
		}

		rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		return rootView;
	}

	private void loadSecondaryUrl() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		String secondaryUrl = getArguments().getString("sec_url");
		// A missing sec_url leaves the WebView showing whatever it already had.
		if (secondaryUrl != null) {
			webView.loadUrl(secondaryUrl);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes to the home screen and the event is consumed.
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

		android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();

		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);

		// Requires the host to be MainActivity. The following lines clear its toolbar logo, lock
		// its drawer and turn off the drawer indicator so the up arrow shows in its place.
		actionBar.setBackgroundDrawable(new ColorDrawable(ThemeColors.getPrimaryColor(getContext())));

        ((MainActivity)getActivity()).setToolbarLogo(null);

		// Needed for this fragment to receive the up press in onOptionsItemSelected.
		setHasOptionsMenu(true);

        ((MainActivity)getActivity()).lockDrawer();
        ((MainActivity)getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(false);

		actionBar.setTitle(getArguments().getString("title"));

	}

}
