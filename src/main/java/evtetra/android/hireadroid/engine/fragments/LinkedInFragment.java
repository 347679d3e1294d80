package evtetra.android.hireadroid.engine.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.engine.LinkedInEngine;
import evtetra.android.hireadroid.event.PageSelectedEvent;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.CacheManager;

import com.squareup.otto.Subscribe;

/**
 * LinkedIn search fragment. Searches run only after OAuth login, and a cancelled login is stored
 * in CacheManager so the prompt is not shown again.
 */
public class LinkedInFragment extends AbsEngineSearchFragment implements
		LinkedInEngine.OAuthCallback {
	private static final String TAG = LinkedInFragment.class.getSimpleName();
	private static final String FRAGMENT_TAG = "fragment_linkedin_login";
	private Context mAppContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is kept so the token secret can still be cached after the
		// fragment detaches.
		mAppContext = activity.getApplicationContext();
	}

	@Override
	protected void runSearch(Search... params) {
		// Searches are skipped silently until logged in. onOAuthAuthorized re-runs the current
		// search.
		if (isLoggedIn()) {
			super.runSearch(params);
		}
	}

	private boolean isLoggedIn() {
		return ((LinkedInEngine) engine).isLoggedIn();
	}

	@Subscribe
	public void onFragmentSelected(PageSelectedEvent evnt) {
		Activity activity = getActivity();
		if (activity != null // null means the fragment is detached
				&& !activity.isFinishing() && !isDetached() && !isLoggedIn()) {
			// show a dialog requesting user approval for accessing their linkedin account
			// unless it has been already cancelled
			boolean cancelledLogin = CacheManager.instanceOf(getActivity())
					.getBoolean("LOGIN_CANCELLED", false);
			// Once the flag is set, every page selection shows the not-logged-in message instead
			// of the prompt.
			if (!cancelledLogin) {
				// show login dialog
				showLoginDialog();
			} else {
				// login cancelled, show appropriate message on the empty list screen
				onLoginCancelled(false);
			}
		}
	}

	private void showLoginDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle("Log into LinkedIn")
				.setMessage(
						"LinkedIn requires user account to access job search")
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								onLoginCancelled(true);
							}
						})
				.setPositiveButton("Login/Register",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								onLoginRequest();
							}
						}).show();
	}

	private void onLoginCancelled(boolean cacheIt) {
		if (cacheIt) {
			CacheManager.instanceOf(getActivity()).putBoolean("LOGIN_CANCELLED",
					true);
		}
		empty.switchTo(1);
		empty.setMessage(R.string.lbl_not_logged_txt1,
				R.string.lbl_not_logged_txt2, R.drawable.ic_info_dark);
	}

	private void onLoginRequest() {
		// show the auth dialog and implicitly launch webView to load
		// authentication URL
		FragmentManager fm = getFragmentManager();
		// make parent fragment a target of the dialog so the instance can later be retrieved
		// from the dialog itself
		LinkedInAuthDialog dlg = new LinkedInAuthDialog();
		// The target lets the dialog call finilizeLogin or cancelLogin back here, and the tag lets
		// the URL callback find the dialog.
		dlg.setTargetFragment(LinkedInFragment.this, 0);
		dlg.show(fm, FRAGMENT_TAG);
		// now let's get that authentication URL
		((LinkedInEngine) engine).requestAuthenticationUrl(this);
	}

	@Override
	public void onOAuthRequestFailed(String msg, Throwable t) {
		Log.e(TAG, msg, t);
		// The toast text is rebuilt from the throwable, so the msg argument is only logged.
		if ("timestamp_refused".equals(t.getMessage())) {
			msg = "Timestamp error";
		} else {
			msg = "Failed to obtain authentication URL: " + t.getMessage();
		}
		FragmentActivity activity = getActivity();
		if (activity != null) {
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onOAuthGetAuthorizationUrl(String url) {
		// if no context is available and activity is gone, exit
		Activity activity = getActivity();
		// Falls back to the activity for a context. With neither, the URL is dropped.
		if (mAppContext == null) {
			if (activity != null) {
				mAppContext = activity.getApplicationContext();
			} else {
				return;
			}
		}

		// cache the secret token for later use
		String secret = Uri.parse(url).getQueryParameter("oauth_token_secret");
		// The secret is written only when the URL carries that parameter; otherwise any earlier
		// cached value stays.
		if (secret != null) {
			CacheManager.instanceOf(mAppContext).putString(
					"oauth_token_secret",
					secret);
		}

		// issue webview to load authentication URL
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			LinkedInAuthDialog dlg = (LinkedInAuthDialog) fm
					.findFragmentByTag(FRAGMENT_TAG);
			// With the dialog gone, this falls through to the error toast below.
			if (dlg != null) {
				dlg.loadUrl(url);
				return;
			}
		}
		if (activity != null && !activity.isFinishing()) {
			Toast.makeText(activity, R.string.err_failed_contact_linkedin,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called by LinkedInAuthDialog with the URL it finished on.
	 */
	public void finilizeLogin(String url) {
		((LinkedInEngine) engine).finalizeLogin(url, this);
	}

	@Override
	public void onOAuthAuthorized() {
		// re-issue current search
		runSearch(getCurrentSearch());
	}

	/**
	 * Called by the dialog. It records the cancel so later page selections skip the prompt.
	 */
	public void cancelLogin() {
		onLoginCancelled(true);
	}

}
