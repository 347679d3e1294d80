/*
 * Shows a dialog wrapping a LinkedInWebView that displays a wait message until loadUrl supplies
 * the authorization page. The web view reports the outcome through the Callback methods. Each one
 * forwards it to the target fragment, cast to LinkedInFragment, and then dismisses the dialog, so
 * a LinkedInFragment target must be set before the dialog is shown.
 */
package evtetra.android.hireadroid.engine.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.ui.LinkedInWebView;

public class LinkedInAuthDialog extends DialogFragment implements
		LinkedInWebView.Callback {
	protected static final String TAG = LinkedInAuthDialog.class
			.getSimpleName();

	/**
	 * Set in onCreateView; loadUrl relies on it, so loadUrl must not be called before the view
	 * exists.
	 */
	private LinkedInWebView browser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.browser_popup, container);

		// create webview client wrapper
		browser = LinkedInWebView.instanceOf(
				((WebView) view.findViewById(R.id.browser)), this);

		// load 'please wait' message
		browser.loadDataWithBaseURL(
				null,
				"<html><body><p>" + getString(R.string.msg_please_wait) + "</p></body></html>",
				"text/html", "utf-8", null);

		return view;
	}

	public void loadUrl(String url) {
		browser.loadUrl(url);
	}

	@Override
	public void finalizeLogin(String url) {
		// notify parent fragment to complete the login
		((LinkedInFragment) getTargetFragment()).finilizeLogin(url);
		dismiss();
	}

	@Override
	public void cancelLogin() {
		((LinkedInFragment) getTargetFragment()).cancelLogin();
		dismiss();
	}
}
