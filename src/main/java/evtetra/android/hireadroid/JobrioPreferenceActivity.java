/*
 * Settings screen built from the preferences XML resource: it wires confirmation dialogs for
 * clearing cached jobs and searches, opens engine management, resets engines, re-sends the
 * notification alarm broadcast and handles a LinkedIn login toggle. Turning on the
 * "linkedin_login" preference, seen through the shared-preference listener registered between
 * onResume and onPause, shows a LinkedInDialog and asks the LinkedIn engine for an authorization
 * URL. The engine answers through the OAuthCallback methods, which either load that URL into the
 * dialog or roll the checkbox back. The checkbox stays disabled from that request until
 * authorization succeeds or fails.
 */
package evtetra.android.hireadroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.dao.SearchDao;
import evtetra.android.hireadroid.engine.LinkedInEngine;
import evtetra.android.hireadroid.engine.SearchEngine;
import evtetra.android.hireadroid.ui.LinkedInWebView;
import evtetra.android.hireadroid.utils.CacheManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class JobrioPreferenceActivity extends SherlockPreferenceActivity implements JobrioConstants, SharedPreferences.OnSharedPreferenceChangeListener, LinkedInEngine.OAuthCallback {
	private static final String CACHE_CLEAR_RECENT = "cache_clear_recent";
	private static final String CACHE_CLEAR_FAVS = "cache_clear_favs";
	private static final String CACHE_CLEAR_SEARCHES = "cache_clear_searches";
	private static final String CACHE_CLEAR_ALL = "cache_clear_all";
	public static final String TAG = JobrioPreferenceActivity.class.getSimpleName();
	
	/**
	 * Looked up in onPostCreate and used by the login callbacks to disable, re-enable and uncheck
	 * the LinkedIn toggle.
	 */
	private CheckBoxPreference linkedInCheck;
	private LinkedInDialog linkedInLoginDlg;
	/**
	 * Reassigned on every LinkedIn toggle; LinkedInDialog.finalizeLogin reads it through the
	 * activity reference.
	 */
	protected LinkedInEngine linkedInEngine;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.preferences);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// findPreference only works here because onCreate has already inflated the preference tree
		// from XML.
		linkedInCheck = (CheckBoxPreference) findPreference("linkedin_login");
		setClearCacheTrigger(CACHE_CLEAR_SEARCHES, R.string.pref_title_cache_clear_searches);
		setClearCacheTrigger(CACHE_CLEAR_FAVS, R.string.pref_title_cache_clear_favs);
		setClearCacheTrigger(CACHE_CLEAR_RECENT, R.string.pref_title_cache_clear_recent);
		setClearCacheTrigger(CACHE_CLEAR_ALL, R.string.pref_title_cache_clear_all);
		setManageEnginesTrigger();
		setNotificationTriggers();
	}
	
	private void setNotificationTriggers() {
		final CacheManager cm = CacheManager.instanceOf(this);
		Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				//kick the alarm 
				cm.sendAlarmBroadcast();
				// Returning true accepts the change, so the preference stores its new value.
				return true;
			}
		};
		// One listener serves both keys, so changing either the enabled flag or the list sends the
		// same broadcast.
		findPreference("notify_enabled").setOnPreferenceChangeListener(listener);
		findPreference("notify_list").setOnPreferenceChangeListener(listener);
	}
	
	private void setManageEnginesTrigger() {
		Preference check = findPreference("manage_engines");
		check.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(JobrioPreferenceActivity.this, ManageEnginesFragmentActivity.class);
				startActivity(intent);
				return true;
			}
		});
		Preference reset = findPreference("reset_engines");
		reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CacheManager cm = CacheManager.instanceOf(getApplicationContext());
				cm.resetEngines();
				Toast.makeText(JobrioPreferenceActivity.this, R.string.msg_reset_engines, Toast.LENGTH_LONG).show();
				return true;
			}
		});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	private void setClearCacheTrigger(final String prefKey, final int prefTitle) {
		Preference check = findPreference(prefKey);
		check.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Showing a dialog from a finishing activity can fail for lack of a valid window,
				// so the click is then ignored.
				if (!JobrioPreferenceActivity.this.isFinishing()) {
					new AlertDialog.Builder(JobrioPreferenceActivity.this)
						.setTitle("Please confirm")
						.setMessage(prefTitle)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								onClickCacheClear(prefKey);
							}
						}).setNegativeButton("Cancel", null)
					.show();
				}
				return false;
			}
		});
	}

	/**
	 * Maps the key to a job filter: recent deletes read jobs with no rating and no note, favorites
	 * deletes rated jobs, searches only sets hide=1 on every search row and deletes no jobs, and
	 * all deletes every search row before deleting jobs with a null selection. Any other key also
	 * leaves the selection null.
	 */
	private void onClickCacheClear(String prefKey) {
		String where = null;
		String [] args = null;
		if (CACHE_CLEAR_RECENT.equals(prefKey)) {
			where = "lastReadOn>0 AND rating<1 AND note IS NULL";
		} else if (CACHE_CLEAR_FAVS.equals(prefKey)) {
			where = "rating>0";
		} else if (CACHE_CLEAR_SEARCHES.equals(prefKey)) {
			ContentValues values = new ContentValues(1);
			values.put("hide", 1);
			getContentResolver().update(SearchDao.URI, values, null, null);
			return;
		}
		else if (CACHE_CLEAR_ALL.equals(prefKey)) {
			getContentResolver().delete(SearchDao.URI, null, null);
			// Setting NO_SEARCHES makes MainActivity.noSearchesYet count the search rows again the
			// next time it is created.
			CacheManager.instanceOf(this).putBoolean("NO_SEARCHES", true);
		}
		// A null selection matches every row under the ContentResolver contract, so the clear-all
		// case empties the job table.
		getContentResolver().delete(JobDao.URI, where, args);
		Toast.makeText(this, "Clear cache complete", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return false;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Log.d(TAG, key);
		if ("linkedin_login".equals(key)) {
			onLinkedInLogin(prefs.getBoolean("linkedin_login", false));
		}
	}
	
	private void onLinkedInLogin(boolean login) {
		// The engine is fetched by its id on each toggle and cast, so the "LinkedIn" id must map
		// to a LinkedInEngine.
		linkedInEngine = (LinkedInEngine) SearchEngine.instanceOf(this, "LinkedIn");
		if (login) {
			linkedInLoginDlg = new LinkedInDialog(this, linkedInEngine);
			linkedInLoginDlg.setTitle(R.string.title_linkedin_dlg);
			linkedInLoginDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onLinkedInLoginCancelled(getString(R.string.info_linkedin_login_cancelled));
				}
			});
			// show() must come before the authorization request: showing runs the dialog's
			// onCreate, which creates the browser that onOAuthGetAuthorizationUrl later loads
			// into.
			linkedInLoginDlg.show();
			
			linkedInCheck.setEnabled(false);
			linkedInEngine.requestAuthenticationUrl(this);
		} else {
			linkedInEngine.logout();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Registration is paired with onResume, so changes made while paused are not reported
		// here.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onOAuthRequestFailed(String reqToken, Throwable t) {
		if (linkedInLoginDlg != null && linkedInLoginDlg.isShowing()) {
			// dismiss, not cancel: the cancel listener would report a second, cancelled login
			linkedInLoginDlg.dismiss();
		}
		// Clears the stored flag and resets the checkbox with the authorization error text.
		onLinkedInLoginCancelled(getString(R.string.error_authorization));
	}

	/**
	 * Shared by a cancelled dialog and a failed request: stores false for "linkedin_login", shows
	 * the message, then re-enables and unchecks the toggle.
	 */
	private void onLinkedInLoginCancelled(String msg) {
		CacheManager.instanceOf(this).putBoolean("linkedin_login", false);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		linkedInCheck.setEnabled(true);
		linkedInCheck.setChecked(false);
	}

	@Override
	public void onOAuthAuthorized() {
		linkedInCheck.setEnabled(true);
		Toast.makeText(this, "You have been authorized into LinkedIn", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onOAuthGetAuthorizationUrl(String url) {
		// Pulls oauth_token_secret from the URL's query and caches it only when present; the full
		// URL is then loaded into the dialog unchanged.
		Uri tempUri = Uri.parse(url);
		String secret = tempUri.getQueryParameter("oauth_token_secret");
		if (secret != null) {
			CacheManager cm = CacheManager.instanceOf(this);
			cm.putString("oauth_token_secret", secret);
		}
		linkedInLoginDlg.loadUrl(url);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		// Before Honeycomb a nested PreferenceScreen opens in its own dialog; its decor background
		// is replaced with a new drawable from the activity background's constant state, so that
		// it matches the activity background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                && preference!=null
                && preference instanceof PreferenceScreen
                && ((PreferenceScreen)preference).getDialog()!=null) {
            ((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
        }
        // The result of the superclass call is ignored, so a click is never reported as handled
        // here.
        return false;
    }
	
	/**
	 * Hosts the LinkedIn WebView for the login flow; browser stays null until onCreate runs on
	 * first show, so loadUrl needs the dialog shown first.
	 */
	protected static final class LinkedInDialog extends Dialog implements LinkedInWebView.Callback {
		private LinkedInWebView browser;
		private final JobrioPreferenceActivity activity;
		
		private LinkedInDialog(JobrioPreferenceActivity context, SearchEngine eng) {
			super(context);
			this.activity = context;
		}
		
		public void loadUrl (String url) {
			browser.loadUrl(url);
		}
		
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.browser_popup);
			browser = LinkedInWebView.instanceOf((WebView)findViewById(R.id.browser), this);
			// A placeholder page is displayed until the authorization URL arrives.
			browser.loadDataWithBaseURL(null, "<html><body><p>" + getContext().getString(R.string.msg_please_wait) + "</p></body></html>", "text/html", "utf-8", null);
		}
		
		@Override
		public void finalizeLogin(String uri) {
			// The activity is passed as the OAuthCallback, so the engine reports the outcome back
			// through onOAuthAuthorized or onOAuthRequestFailed.
			activity.linkedInEngine.finalizeLogin(uri, activity);
			// dismiss rather than cancel, so a successful login does not fire the cancel listener.
			dismiss();
		}
		
		@Override
		public void cancelLogin() {
			// cancel fires the listener set in onLinkedInLogin, which resets the toggle.
			cancel();
		}
	}
}
