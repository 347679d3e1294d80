/*
 * Drives the LinkedIn sign-in end to end under Robolectric. Opening a java search near 02108 and
 * selecting the LinkedIn tab raises a login prompt; accepting it adds the auth dialog fragment,
 * whose web view signIn walks through the OAuth pages until the callback reaches the web view
 * client, after which the tab lists the jobs found. A declined prompt is recorded in CacheManager,
 * so reselecting the tab shows the not-logged message instead of asking again. The settings
 * checkbox is the other way in, and unchecking it logs out. Loading and login run as background
 * work, hence the polling through Waits.until.
 */
package evtetra.android.hireadroid.engine.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.JobrioPreferenceActivity;
import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.SearchResultActivity;
import evtetra.android.hireadroid.Rows;
import evtetra.android.hireadroid.Waits;
import evtetra.android.hireadroid.engine.LinkedInEngine;
import evtetra.android.hireadroid.engine.SearchEngine;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.CacheManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * LinkedIn's sign-in, from the tab and from the settings, through the stand-in server's
 * OAuth pages; a cancelled prompt; logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedInLoginTest {

    /** the LinkedIn tab in R.array.engines */
    private static final int LINKEDIN = 4;

    /** the stand-in's jobs that mention java within 20 miles of 02108 */
    private static final Set<String> JAVA_NEAR_02108 = new HashSet<String>(Arrays.asList("QA Engineer", "Android Developer",
            "Senior Java Developer", "Java Backend Engineer"));

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void finishBackgroundWork() {
        // Runs after every test, failed or not, so searches and logins still in flight finish
        // before the next test starts.
        Waits.backgroundTasksDone();
    }

    @Test
    public void loginFromTheTabThenTheTabListsTheJobsFound() throws Exception {
        SearchResultActivity a = open();
        LinkedInFragment tab = select(a);
        // Selecting the tab while logged out is what raised this prompt; Robolectric keeps it as
        // the latest AlertDialog.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log into LinkedIn", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The auth dialog is added after the click has been handled, so the fragment manager is
        // polled by tag before casting.
        Waits.until("the auth dialog", () -> a.getSupportFragmentManager().findFragmentByTag("fragment_linkedin_login") != null);
        LinkedInAuthDialog dlg = (LinkedInAuthDialog) a.getSupportFragmentManager().findFragmentByTag("fragment_linkedin_login");

        signIn((WebView) dlg.getView().findViewById(R.id.browser));
        // Jobs load only once the login has finished, so a non-empty adapter shows that the whole
        // chain ran.
        Waits.until("LinkedIn's jobs", () -> tab.getListAdapter().getCount() > 0);
        assertTrue(engine().isLoggedIn());
        assertFalse("the dialog is closed", dlg.isAdded());
        // Compared as sets, so the order of the rows does not matter.
        assertEquals(JAVA_NEAR_02108, titles(tab));
    }

    @Test
    public void cancelIsRememberedAndShowsTheNotLoggedInMessage() {
        SearchResultActivity a = open();
        LinkedInFragment tab = select(a);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives the cancel handler time to store its flag and switch the empty view before the
        // checks.
        Waits.settle(50);
        // The flag stored under LOGIN_CANCELLED is what stops the later selection from prompting
        // again.
        assertTrue(CacheManager.instanceOf(app).getBoolean("LOGIN_CANCELLED", false));
        assertNotLoggedMessage(tab);

        // Leaving for tab 0 and coming back selects LinkedIn again; the same prompt still being
        // the latest dialog shows that no second one was built.
        a.pager.setCurrentItem(0);
        Waits.settle(100);
        LinkedInFragment again = select(a);
        assertSame("no new prompt", prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertNotLoggedMessage(again);
    }

    @Test
    public void settingsCheckboxLogsInAndUncheckingLogsOut() throws Exception {
        JobrioPreferenceActivity settings = Robolectric.buildActivity(JobrioPreferenceActivity.class).setup().get();
        // as a click on the CheckBoxPreference stores it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("linkedin_login", true).commit();
        // Writing the preference alone starts the login: the login dialog is showing and the box
        // stays disabled until the login ends.
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertFalse("the box waits for the login", settings.findPreference("linkedin_login").isEnabled());

        signIn((WebView) dlg.findViewById(R.id.browser));
        // Completion is observed through the confirmation toast; only after it are the logged-in
        // state, the closed dialog and the re-enabled box checked.
        Waits.until("authorized", () -> "You have been authorized into LinkedIn".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(engine().isLoggedIn());
        assertFalse(dlg.isShowing());
        assertTrue(settings.findPreference("linkedin_login").isEnabled());

        // A search opened after the settings login must not prompt; a null latest AlertDialog
        // shows that none was shown in this test.
        LinkedInFragment tab = select(open());
        Waits.until("LinkedIn's jobs", () -> tab.getListAdapter().getCount() > 0);
        assertEquals(JAVA_NEAR_02108, titles(tab));
        assertNull("logged in: no prompt", ShadowAlertDialog.getLatestAlertDialog());

        // Clearing the preference logs out at once, as the next line checks without waiting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("linkedin_login", false).commit();
        assertFalse(engine().isLoggedIn());
        // Reopening the search and selecting the tab again must now bring the prompt back.
        select(open());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("the tab asks again", "Log into LinkedIn", shadowOf(prompt).getTitle().toString());
    }

    /**
     * Does what the user's browser does: waits for the authorization page, opens it, follows its
     * allow link and hands the redirect to hireadroid://login to the web view's client.
     */
    public static void signIn(WebView web) throws Exception {
        // Waits until the web view has been asked to load the authorization URL carrying a request
        // token; the shadow only records that URL, so the page is fetched directly below.
        Waits.until("the authorization page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl())
                .startsWith("https://www.linkedin.com/uas/oauth/authorize?oauth_token="));
        String page;
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            // With \A as the delimiter, next() returns the whole stream as one token.
            page = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        // The target of the allow link is taken from the anchor with id="allow"; on failure the
        // assertion message prints the page.
        Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, allow.find());
        HttpURLConnection conn = (HttpURLConnection) new URL(allow.group(1)).openConnection();
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        String callback = conn.getHeaderField("Location");
        assertTrue(callback, callback.startsWith("hireadroid://login?"));
        // Hands the callback to the web view client as a browser would; it must return true,
        // showing that the client took over this URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
    }

    /**
     * Wraps Rows.titles in a set so that the comparisons ignore order.
     */
    private static Set<String> titles(LinkedInFragment tab) {
        return new HashSet<String>(Rows.titles(tab));
    }

    /**
     * Child 1 of the empty-view switcher is the not-logged panel, and its first text must be
     * lbl_not_logged_txt1.
     */
    private static void assertNotLoggedMessage(LinkedInFragment tab) {
        ViewSwitcher empty = (ViewSwitcher) tab.getView().findViewById(android.R.id.empty);
        assertEquals(1, empty.getDisplayedChild());
        assertEquals(tab.getString(R.string.lbl_not_logged_txt1),
                ((TextView) empty.findViewById(android.R.id.text1)).getText().toString());
    }

    /**
     * Looks the engine up through the shared per-tag instance, so it reflects the login state
     * changed by the tab or the settings.
     */
    private LinkedInEngine engine() {
        return (LinkedInEngine) SearchEngine.instanceOf(app, "LinkedIn");
    }

    /**
     * Every test searches java at US postal code 02108, which is the search JAVA_NEAR_02108 is
     * matched against.
     */
    private SearchResultActivity open() {
        Location loc = new Location(Country.US);
        loc.postal = "02108";
        Intent intent = new Intent(app, SearchResultActivity.class).putExtra("SEARCH", new Search("java", loc));
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    /** Selects the LinkedIn tab, which posts the PageSelectedEvent, and gives its fragment. */
    private static LinkedInFragment select(SearchResultActivity a) {
        // LINKEDIN must equal the LinkedIn position in R.array.engines, or another tab's fragment
        // is selected.
        a.pager.setCurrentItem(LINKEDIN);
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, which is
        // how the tab's fragment is found.
        String tag = "android:switcher:" + a.pager.getId() + ":" + LINKEDIN;
        Waits.until("the LinkedIn tab", () -> {
            LinkedInFragment f = (LinkedInFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
            // Waits for the view as well as the fragment, because callers read its list adapter
            // and its empty view.
            return f != null && f.getView() != null;
        });
        return (LinkedInFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
