/*
 * Configures a WebView for a login flow and watches the URLs it navigates to. A URL starting with
 * the app's login scheme is handed to Callback.finalizeLogin. One fixed URL calls cancelLogin
 * instead, and any other URL loads normally. On newer platforms, SSL errors are logged and the
 * load is cancelled. The load methods pass straight through to the WebView.
 */
package evtetra.android.hireadroid.ui;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LinkedInWebView {

    protected static final String TAG = LinkedInWebView.class.getSimpleName();

    private final WebView browser;

    public interface Callback {
        void cancelLogin();
        void finalizeLogin(final String url);
    }

    public LinkedInWebView(final WebView browser, final Callback callback) {
        this.browser = browser;
        init(callback);
    }

    @SuppressLint ("SetJavaScriptEnabled")
    public void init(final Callback callback) {
        final WebViewClient client;
        // onReceivedSslError only exists on API level 8 and up, so older platforms get a client
        // that overrides URL loading alone.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            client = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // Returning true stops the WebView from loading a URL that processUrl has
                    // handled.
                    return processUrl(url, callback) || super.shouldOverrideUrlLoading(view, url);
                }
            };
        } else {
            client = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    return processUrl(url, callback) || super.shouldOverrideUrlLoading(view, url);
                }

                @SuppressLint ("NewApi")
                @Override
                public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                    Log.e(TAG, "Error: " + error);
                    // Cancelling stops the page from loading over a connection whose certificate
                    // failed.
                    handler.cancel();
                }

            };
        }
        browser.setWebViewClient(client);
        browser.setWebChromeClient(new WebChromeClient());

        final WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        // Stops the WebView from offering to store passwords typed into the login page.
        settings.setSavePassword(false);
    }

    public static LinkedInWebView instanceOf(final WebView browser, final Callback callback) {
        return new LinkedInWebView(browser, callback);
    }

    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding,
            final String historyUrl) {
        browser.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    private boolean processUrl(final String url, final Callback callback) {
        // The full URL goes to finalizeLogin so the callback can read its parameters.
        if (url.startsWith("hireadroid://login")) {
            callback.finalizeLogin(url);
        } else if (url.equals("http://jobsearch.example/")) {
            callback.cancelLogin();
        } else {
            return false;
        }
        // Reached only for the two handled URLs, telling the client they were consumed.
        return true;
    }

    public void loadUrl(final String url) {
        browser.loadUrl(url);
    }
}
