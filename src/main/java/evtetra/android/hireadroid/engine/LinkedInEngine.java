/*
 * Turns a Search into a signed LinkedIn job-search URL, and runs the three-step OAuth 1.0a login
 * that makes signing possible. requestAuthenticationUrl stores a request token and returns the
 * authorization page. After the user approves, finalizeLogin trades that token and the verifier
 * for an access token, and initUrl then signs every search with it. Tokens live in CacheManager
 * rather than in fields, so they outlast this object and are shared by the steps, which may run on
 * different engine instances. Each step runs in an OAuthTask and reports to an OAuthCallback on
 * the main thread.
 */
package evtetra.android.hireadroid.engine;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import evtetra.android.hireadroid.JobrioException;
import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.engine.parsers.LinkedInResultParser;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.CacheManager;
import evtetra.android.hireadroid.utils.Utils;


import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.signature.QueryStringSigningStrategy;

/**
 * Builds LinkedIn job searches, signed with OAuth 1.0a (HMAC-SHA1) in the query string, and logs
 * the user in: request token, the authorization page in a web view, then the access token. The
 * tokens are kept in CacheManager. Pages count from 1.
 */
public class LinkedInEngine extends SearchEngine {

	private static final String TAG = LinkedInEngine.class.getSimpleName();

	public static final String TYPE = "LinkedIn";
	/**
	 * Jobs per page; initUrl multiplies it into the start offset.
	 */
	public static final int MAX_ITEMS = 20;

	private static final String API_KEY = "YOUR_LINKEDIN_API_KEY";
	private static final String SECRET_KEY = "YOUR_LINKEDIN_SECRET_KEY";

	private static final String REQUEST_TOKEN_URL = "https://api.linkedin.com/uas/oauth/requestToken";
	private static final String ACCESS_TOKEN_URL = "https://api.linkedin.com/uas/oauth/accessToken";
	private static final String AUTHORIZE_URL = "https://www.linkedin.com/uas/oauth/authorize";
	/** where the authorization page sends the user back; LinkedInWebView catches it */
	private static final String CALLBACK_URL = "hireadroid://login";

	/** CacheManager keys of the tokens */
	private static final String REQUEST_TOKEN = "oauth_request_token";
	private static final String REQUEST_SECRET = "oauth_token_secret";
	private static final String ACCESS_TOKEN = "linkedin_access_token";
	private static final String ACCESS_SECRET = "linkedin_access_secret";

	/**
	 * count=20 must stay equal to MAX_ITEMS.
	 */
	private static final String CORE_URL = "https://api.linkedin.com/v1/job-search:(jobs:(id,posting-date,company:(name),position:(title),site-job-url,location-description,description-snippet))"
			+ "?keywords={KEYWORD}&country-code={COUNTRY}&postal-code={POSTAL}&distance={RADIUS}&start={START}&count=20&sort={SORTBY}&format=json";

	/**
	 * Both login steps use this provider from background threads; each engine instance has its
	 * own.
	 */
	private final DefaultOAuthProvider provider = new DefaultOAuthProvider(REQUEST_TOKEN_URL, ACCESS_TOKEN_URL, AUTHORIZE_URL);

	/**
	 * Callbacks of the login steps, on the main thread.
	 */
	public interface OAuthCallback {
		void onOAuthGetAuthorizationUrl(String url);

		void onOAuthAuthorized();

		void onOAuthRequestFailed(String msg, Throwable t);
	}

	public LinkedInEngine() {
		// The constructor must stay public and take no arguments, because SearchEngine.instanceOf
		// builds engines through getConstructor().newInstance().
		type = TYPE;
		title = R.string.title_linkedin;
		parser = new LinkedInResultParser();
		maxItems = MAX_ITEMS;
	}

	@Override
	protected String initUrl(Search search) {
		// This segment has no leading '&' because keywords is the first parameter after '?'.
		String url = Utils.replaceOrDelete(CORE_URL, parseSpecial(search.keywords), "{KEYWORD}", "keywords={KEYWORD}");
		url = Utils.replaceOrDelete(url, search.location.country.toString().toLowerCase(), "{COUNTRY}", "&country-code={COUNTRY}");
		url = Utils.replaceOrDelete(url, Uri.encode(search.location.postal), "{POSTAL}", "&postal-code={POSTAL}");
		url = Utils.replaceOrDelete(url, search.location.radius > 0 ? Integer.toString(search.location.radius) : null, "{RADIUS}", "&distance={RADIUS}");
		// The offset counts pages from getPageStartId (page 0 counts as the first), e.g. page 3
		// gives start=40.
		url = Utils.replaceOrDelete(url, Integer.toString(Math.max(search.page - getPageStartId(), 0) * MAX_ITEMS), "{START}", "&start={START}");
		// Sort mode 0 sorts by date descending; any other value by relevance.
		url = Utils.replaceOrDelete(url, getSortBy() == 0 ? "DD" : "R", "{SORTBY}", "&sort={SORTBY}");
		try {
			final CacheManager cm = CacheManager.instanceOf(context);
			// Signs with the stored access token and secret, so a search carries credentials only
			// after finalizeLogin has stored them.
			final OAuthConsumer consumer = newConsumer(cm.getString(ACCESS_TOKEN), cm.getString(ACCESS_SECRET));
			// HttpManager sends no headers, so the search carries its signature in the query string.
			consumer.setSigningStrategy(new QueryStringSigningStrategy());
			// sign returns the URL with the oauth_ parameters and the signature added to its query
			// string.
			return consumer.sign(url);
		} catch (OAuthException e) {
			// OAuthException is checked and initUrl declares nothing, so it is rethrown unchecked,
			// and runSearch's caller sees a JobrioException.
			throw new JobrioException("Failed to sign the search", e);
		}
	}

	@Override
	public int getPageStartId() {
		return 1;
	}

	/**
	 * Gets a request token and gives the callback the authorization page's URL.
	 */
	public void requestAuthenticationUrl(OAuthCallback callback) {
		new OAuthTask(callback) {
			@Override
			protected String run() throws OAuthException {
				// No token yet: the request-token call is signed with the consumer key and secret
				// only.
				final OAuthConsumer consumer = newConsumer(null, null);
				// The provider fetches the request token into the consumer and returns the
				// authorization page's URL for that token. CALLBACK_URL is where the page sends
				// the user after approval.
				final String url = provider.retrieveRequestToken(consumer, CALLBACK_URL);
				// Stored rather than kept in the task, because finalizeLogin reads them back,
				// possibly on a new engine instance after the web view returns.
				CacheManager.instanceOf(context).putString(REQUEST_TOKEN, consumer.getToken())
						.putString(REQUEST_SECRET, consumer.getTokenSecret());
				return url;
			}
		}.execute();
	}

	/**
	 * Trades the authorized request token and the oauth_verifier of the callback URL
	 * (hireadroid://login?...) for the access token.
	 */
	public void finalizeLogin(String callbackUrl, OAuthCallback callback) {
		// The verifier is taken from the callback URL on the calling thread, before the task
		// starts.
		final String verifier = Uri.parse(callbackUrl).getQueryParameter("oauth_verifier");
		new OAuthTask(callback) {
			@Override
			protected String run() throws OAuthException {
				final CacheManager cm = CacheManager.instanceOf(context);
				final OAuthConsumer consumer = newConsumer(cm.getString(REQUEST_TOKEN), cm.getString(REQUEST_SECRET));
				// LinkedIn speaks 1.0a, which sends the verifier; the flag is lost when the engine
				// is made anew between the two steps.
				provider.setOAuth10a(true);
				provider.retrieveAccessToken(consumer, verifier);
				// From here isLoggedIn is true, and initUrl signs searches with these values.
				cm.putString(ACCESS_TOKEN, consumer.getToken()).putString(ACCESS_SECRET, consumer.getTokenSecret());
				// Returning null is what makes onPostExecute report onOAuthAuthorized.
				return null;
			}
		}.execute();
	}

	public boolean isLoggedIn() {
		// Only the access token counts; a stored request token alone does not.
		return CacheManager.instanceOf(context).getString(ACCESS_TOKEN) != null;
	}

	public void logout() {
		final CacheManager cm = CacheManager.instanceOf(context);
		cm.remove(REQUEST_TOKEN);
		cm.remove(REQUEST_SECRET);
		cm.remove(ACCESS_TOKEN);
		cm.remove(ACCESS_SECRET);
	}

	/**
	 * The OAuth parameters a LinkedIn job link carries (the access token), or null when logged
	 * out.
	 */
	public String getOAuthParamsAsString() {
		final String token = CacheManager.instanceOf(context).getString(ACCESS_TOKEN);
		// The token is URL-encoded, e.g. a token 'a b' gives 'oauth_token=a%20b'.
		return token == null ? null : "oauth_token=" + Uri.encode(token);
	}

	private static OAuthConsumer newConsumer(String token, String secret) {
		final OAuthConsumer consumer = new DefaultOAuthConsumer(API_KEY, SECRET_KEY);
		// A null token and secret leave the consumer without a token, as the request-token step
		// needs.
		consumer.setTokenWithSecret(token, secret);
		return consumer;
	}

	/**
	 * Runs one login step off the main thread and reports it on the main thread: a URL to the
	 * authorization callback, null as authorized, an error as failed.
	 */
	private abstract static class OAuthTask extends AsyncTask<Void, Void, String> {
		private final OAuthCallback callback;
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it on the
		 * main thread.
		 */
		private Exception error;

		OAuthTask(OAuthCallback callback) {
			this.callback = callback;
		}

		protected abstract String run() throws OAuthException;

		@Override
		protected String doInBackground(Void... params) {
			try {
				return run();
			} catch (Exception e) {
				Log.e(TAG, "LinkedIn OAuth request failed", e);
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(String url) {
			// The error is checked first because a failed run also returns null, which would
			// otherwise read as authorized.
			if (error != null) {
				callback.onOAuthRequestFailed("LinkedIn OAuth request failed", error);
			} else if (url != null) {
				callback.onOAuthGetAuthorizationUrl(url);
			} else {
				callback.onOAuthAuthorized();
			}
		}
	}
}
