/*
 * Starts MainActivity from the package's launch intent against rows put straight into the
 * provider, then checks what it starts, shows and writes. The tab and count helpers read the
 * pager's fragments by FragmentPagerAdapter's tag and read the jobs table by where clause.
 * storeJob's mark decides which of the four tabs a job lands in. Location and geocoding come from
 * Robolectric shadows set per test, and background work is drained after each test so it cannot
 * touch the next test's data.
 */
package evtetra.android.hireadroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Address;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.dao.SearchDao;
import evtetra.android.hireadroid.engine.model.GitHubJob;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.search.CursorSearchFragment;
import evtetra.android.hireadroid.search.SearchFormFragmentTest.Geocoding;
import evtetra.android.hireadroid.utils.CacheManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start and the main lists (four tabs by filter), the main menu, and the lists' actions.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void finishBackgroundWork() {
        Waits.backgroundTasksDone();
    }

    @Test
    public void firstStartOpensSearchOnTopShowsFourTabsAndClearsNotifications() {
        // A notification posted before the start must be gone afterwards, so starting the main
        // screen clears the app's notifications.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, new Notification.Builder(app).setSmallIcon(R.drawable.ic_stat_notification).build());

        // No search is saved in this test, and that is what sends the start on to SearchActivity.
        MainActivity main = start();

        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < main.getSupportActionBar().getTabCount(); i++) {
            titles.add(main.getSupportActionBar().getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("New", "Recently viewed", "Rated", "Noted"), titles);
        assertEquals(0, shadowOf(nm).size());
        // no location fix here, so the lookup fails and the country falls back to US
        Waits.until("the country", () -> CacheManager.instanceOf(app).getString("COUNTRY") != null);
        assertEquals("US", CacheManager.instanceOf(app).getString("COUNTRY"));
        // The New tab has no jobs. Once loading ends, its ViewSwitcher moves to child 1 and text1
        // shows the empty message.
        final CursorSearchFragment fresh = tab(main, 0);
        Waits.until("the empty message", () -> ((ViewSwitcher) fresh.getView().findViewById(android.R.id.empty)).getDisplayedChild() == 1);
        assertEquals(app.getString(R.string.lbl_empty_new_txt1),
                ((TextView) fresh.getView().findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    @Config(shadows = Geocoding.class)
    public void aLaterStartStaysOnTheMainScreenAndAFoundLocationSetsTheCountry() {
        // A saved search makes this a later start, so nothing is started on top.
        saveSearch("java");
        // Sets a GPS last-known fix on the location manager shadow. Geocoding is then reset and
        // given one address whose country code is DE, so the country lookup has a result.
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address berlin = new Address(Locale.GERMANY);
        berlin.setCountryCode("DE");
        berlin.setLocality("Berlin");
        Geocoding.reset();
        Geocoding.byPoint.add(berlin);

        MainActivity main = start();

        assertNull(shadowOf(main).getNextStartedActivity());
        Waits.until("the country", () -> CacheManager.instanceOf(app).getString("COUNTRY") != null);
        assertEquals("DE", CacheManager.instanceOf(app).getString("COUNTRY"));
        // The default distance unit is expected to follow the found country, giving km here.
        assertEquals("km", CacheManager.instanceOf(app).getDefaultString("distance_metrics"));
    }

    @Test
    public void eachTabListsTheStoredJobsItsFilterSelects() {
        Search search = saveSearch("java");
        // One job per mark. A marked job is notified, which takes it off the New tab, and rating
        // and note leave lastReadOn empty, so only viewed shows under Recently viewed.
        storeJob(search, "fresh", null);
        storeJob(search, "viewed", "lastReadOn");
        storeJob(search, "rated", "rating");
        storeJob(search, "noted", "note");

        MainActivity main = start();

        String[] expected = { "fresh", "viewed", "rated", "noted" };
        for (int i = 0; i < 4; i++) {
            // Selecting the page makes sure the pager has built that tab's fragment before tab()
            // looks it up.
            main.pager.setCurrentItem(i);
            final CursorSearchFragment tab = tab(main, i);
            // Waiting for any row first keeps the equality check from running against a list that
            // has not loaded yet.
            Waits.until("tab " + i, () -> Rows.titles(tab).size() > 0);
            assertEquals(Arrays.asList(expected[i]), Rows.titles(tab));
        }

        // the rated job, unread and bold, is read: its row comes back plain
        main.pager.setCurrentItem(2);
        final ListView rated = tab(main, 2).getListView();
        Waits.until("the rated row", () -> rated.getChildCount() == 1);
        // The rated job has no read time, so its title is bold.
        assertEquals(Typeface.BOLD, title(rated).getTypeface().getStyle());
        // The read time is written through the provider rather than the UI, so a plain title shows
        // that the list refreshes from the stored row.
        ContentValues read = new ContentValues();
        read.put("lastReadOn", System.currentTimeMillis());
        app.getContentResolver().update(JobDao.URI, read, "guid='rated'", null);
        Waits.until("a plain title", () -> rated.getChildCount() == 1 && title(rated).getTypeface().getStyle() == Typeface.NORMAL);
    }

    /**
     * Title view of the first visible row.
     */
    private static TextView title(ListView list) {
        return (TextView) list.getChildAt(0).findViewById(R.id.title);
    }

    @Test
    public void mainMenuOpensSearchSettingsAndAnEmailChooserWithDeviceInfo() {
        saveSearch("java");
        // Registers one activity that answers a mailto SENDTO intent, so the feedback chooser has
        // an e-mail app to offer.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "org.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@domain.com", null)), mailApp);
        MainActivity main = start();

        // Each menu click must be handled (return true) and start the expected screen;
        // getNextStartedActivity hands the started intents back in order.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_search));
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
        assertEquals(JobrioPreferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_feedback));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the e-mail intent in EXTRA_INTENT. That intent must target the
        // registered app's package and carry a fixed subject and device details in its body.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("the chooser offers the e-mail apps", "org.example.mail", email.getPackage());
        assertEquals("Jobrio feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Model: "));
    }

    @Test
    public void markAllReadEmptiesTheNewTab() {
        Search search = saveSearch("java");
        // Two unmarked jobs, both on the New tab.
        storeJob(search, "one", null);
        storeJob(search, "two", null);
        MainActivity main = start();
        final CursorSearchFragment fresh = tab(main, 0);
        Waits.until("the new jobs", () -> Rows.titles(fresh).size() == 2);

        assertTrue(shadowOf(main).clickMenuItem(R.id.menuMarkRead));

        Waits.until("an empty New tab", () -> fresh.getListView().getAdapter().getCount() == 0);
        // Marking all as read sets both notified and a read time on each job, so both rows match.
        assertEquals(2, count("notified=1 AND lastReadOn>0"));
    }

    @Test
    public void shareOffersTheListedJobsAsText() throws Exception {
        Search search = saveSearch("java");
        storeJob(search, "rated", "rating");
        MainActivity main = start();
        main.pager.setCurrentItem(2);
        final CursorSearchFragment rated = tab(main, 2);
        Waits.until("the rated job", () -> Rows.titles(rated).size() == 1);

        // Rebuilding the menu lets the share item pick up the listed rated job, and the settle
        // gives the rebuild time.
        main.supportInvalidateOptionsMenu();
        Waits.settle(100);

        // the share provider hands its intent to ActionBarSherlock's chooser model
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        // Reaches the chooser model through reflection: get returns the model for the history file
        // name share_history.xml, and getIntent returns the intent last set on it.
        Method get = model.getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Method getIntent = model.getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(get.invoke(null, main, "share_history.xml"));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must name the rated job by its title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("rated"));
    }

    @Test
    public void longTapOnAJobRerunsItsSearch() {
        // The keywords differ from the other tests' searches, so the re-run intent can only carry
        // this job's search.
        Search search = saveSearch("kotlin");
        storeJob(search, "fresh", null);
        MainActivity main = start();
        final CursorSearchFragment fresh = tab(main, 0);
        Waits.until("the row", () -> fresh.getListView().getChildCount() > 0);

        // A long press must be handled and must start SearchResultActivity with the job's Search
        // as the SEARCH extra.
        assertTrue(fresh.getListView().getChildAt(0).performLongClick());

        Intent rerun = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), rerun.getComponent().getClassName());
        assertEquals("kotlin", ((Search) rerun.getSerializableExtra("SEARCH")).keywords);
    }

    private MainActivity start() {
        // Uses the launcher intent for this package, so MainActivity receives the same intent a
        // launcher would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static CursorSearchFragment tab(MainActivity main, int position) {
        // Settles first so the pager has added its fragments; the result is null if the tab at
        // this position is not built yet.
        Waits.settle(50);
        return (CursorSearchFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + main.pager.getId() + ":" + position);
    }

    private Search saveSearch(String keywords) {
        // Inserts a search row and returns the object, so the test can tie jobs to it through
        // GitHubJob.
        Search search = new Search(keywords, new Location());
        search.location.address = "Boston";
        app.getContentResolver().insert(SearchDao.URI, search.toContentValues());
        return search;
    }

    /** Stores a job; mark names what the user did with it: null (new), lastReadOn, rating or note. */
    private void storeJob(Search search, String title, String mark) {
        // The job is built from its search, and the guid and title are both set to title so rows
        // can be found by either.
        Job job = new GitHubJob(search);
        job.guid = title;
        job.title = title;
        ContentValues values = job.toContentValues();
        // Any mark also sets notified to 1, which takes the job off the New tab with its
        // notified=0 filter. The note column gets text, and the other columns get the number 4.
        if (mark != null) {
            values.put("notified", 1);
            if ("note".equals(mark)) {
                values.put(mark, "call them");
            } else {
                values.put(mark, 4L);
            }
        }
        app.getContentResolver().insert(JobDao.URI, values);
    }

    /**
     * Number of job rows matching the where clause.
     */
    private int count(String where) {
        Cursor c = app.getContentResolver().query(JobDao.URI, new String[] { "_id" }, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
