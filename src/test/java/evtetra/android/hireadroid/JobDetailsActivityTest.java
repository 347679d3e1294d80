/*
 * Drives the job details screen against a provider that holds three stored jobs. One test starts
 * on the main screen, taps a row of the New tab and follows the started intent into
 * JobDetailsActivity; the other test builds that intent by hand. Outcomes are read back from the
 * provider, either through a main tab's own filter and sort arguments or through direct queries.
 * Waits polls until background loads and writes land, and each test's @After drains background
 * tasks so none of them reaches the next test's database.
 */
package evtetra.android.hireadroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.db.DatabaseProvider;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.job.JobDetailsFragment;
import evtetra.android.hireadroid.job.JobGalleryFragment;
import evtetra.android.hireadroid.ui.ControlledSwipeViewPager;
import evtetra.android.hireadroid.utils.CacheManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job details: opened from a list at the tapped job, read marking by swiping, notes,
 * ratings, the posting's web view, and the card strip.
 */
@RunWith(RobolectricTestRunner.class)
public class JobDetailsActivityTest {

    /**
     * Shared by the setup and the query helpers; every insert and read goes through JobDao.URI on
     * the application's resolver.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Three stored GitHub jobs, job-0 the newest; no search history and a known country. */
    @Before
    public void storeThreeJobs() {
        // Work that the last test left running may reach the provider after that test ends, and
        // Robolectric then makes the provider over that test's database: this test gets its own.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        // Presets the cached country and the NO_SEARCHES flag before any activity starts, so every
        // test begins from the same cached values.
        CacheManager.instanceOf(RuntimeEnvironment.getApplication()).putString("COUNTRY", "US")
                .putBoolean("NO_SEARCHES", false);
        // Post dates step back one hour (3600000 ms) per index, so job-0 is the newest and job-2
        // the oldest; for example, job-2 is dated now minus 7200000 ms.
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            Job job = Job.instanceOf("GitHub");
            job.guid = "job-" + i;
            job.title = "Java developer " + i;
            job.company = "Acme";
            job.url = "https://jobs.github.com/positions/" + i;
            job.postDate = new Date(now - i * 3600000L);
            // All three rows share the search guid "java" and carry no read time, note or rating,
            // so they start out only on the New tab.
            job.search.guid = "java";
            resolver.insert(JobDao.URI, job.toContentValues());
        }
    }

    @After
    public void finishBackgroundWork() {
        // Blocks until queued background work ends, so a loader or writer from this test cannot
        // run against the next test's provider.
        Waits.backgroundTasksDone();
    }

    @Test
    public void tappedJobOpensAtItAndIsReadNotedRatedAndBrowsed() {
        // setup() takes the main activity through create, start and resume, so its pager and New
        // tab are built before the wait.
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        ListView list = newTabList(main);
        Waits.until("the New tab lists three jobs", () -> list.getChildCount() == 3);

        // Row 1 is the second listed job, job-1; the started intent must carry that position so
        // the details screen opens there rather than at the top.
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(JobDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing main mirrors it going behind the details screen; its tab fragments stay
        // reachable for the tab() queries that follow.
        mainCtl.pause();

        JobDetailsActivity details = Robolectric.buildActivity(JobDetailsActivity.class, intent).setup().get();
        ControlledSwipeViewPager pager = (ControlledSwipeViewPager) details.findViewById(R.id.details_pager);
        // tab(main, 1) runs the Recently viewed tab's query. Only job-1 is expected, so opening
        // marks just the job shown, not the neighbouring pages the pager may build off screen.
        Waits.until("the second job shown and read", () -> tab(main, 1).equals(Arrays.asList("job-1")));
        assertEquals(1, pager.getCurrentItem());

        // swiping to the third marks it read, and only the pages shown are
        pager.setCurrentItem(2);
        // The test waits on the count and then compares the list, which shows that job-1 stays
        // read and job-0, the page next to job-1, was never marked.
        Waits.until("the third job read", () -> tab(main, 1).size() == 2);
        assertEquals(Arrays.asList("job-1", "job-2"), tab(main, 1));

        // the menu starts note editing: no swiping, no card strip, until the note is saved
        shadowOf(details).clickMenuItem(R.id.menuEditNote);
        // Page 2 is job-2's JobDetailsFragment view, found by its position argument; the note and
        // rating widgets live on it.
        View page = page(details, 2);
        // A bare ACTION_DOWN at (10, 10). With swiping off, ControlledSwipeViewPager returns false
        // before ViewPager sees it; after the save, ViewPager consumes it and returns true.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertFalse(pager.onTouchEvent(down));
        assertEquals(View.GONE, details.findViewById(R.id.details_gallery).getVisibility());
        ((EditText) page.findViewById(R.id.editNote)).setText(" Call Bob ");
        // The save item is found by its title in the action bar and tapped the way a user would,
        // not fired by menu id.
        click(details, R.string.details_menu_save_note);
        assertTrue(pager.onTouchEvent(down));
        assertEquals(View.VISIBLE, details.findViewById(R.id.details_gallery).getVisibility());
        // The Noted tab (index 3) now lists job-2, and the stored note has its surrounding spaces
        // removed.
        assertEquals(Arrays.asList("job-2"), tab(main, 3));
        assertEquals("Call Bob", column("job-2", "note"));

        // a rating is saved, and the rated job gets a short URL from the shortener
        ((RatingBar) page.findViewById(R.id.rating)).setRating(4);
        // There is no wait here: the Rated tab (index 2) must list job-2 as soon as setRating
        // returns.
        assertEquals(Arrays.asList("job-2"), tab(main, 2));
        // Background work fills in the short URL later, so the test polls for it instead of
        // asserting it at once.
        Waits.until("a short URL", () -> column("job-2", "shortUrl") != null);

        // the details link shows the posting here; its menu item opens it outside
        page.findViewById(R.id.view_details).performClick();
        // The in-screen browser belongs to the activity, not the page. It must be visible with
        // job-2's posting URL loaded.
        WebView web = (WebView) details.findViewById(R.id.details_browser);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://jobs.github.com/positions/2", shadowOf(web).getLastLoadedUrl());
        // Opening the posting outside hands the same URL to an ACTION_VIEW intent and hides the
        // in-screen browser again.
        click(details, R.string.details_menu_browser);
        Intent outside = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://jobs.github.com/positions/2", outside.getDataString());
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void openedAtTheFirstJobMarksItAndACardTapMovesThere() {
        // Carries the extras the details screen works from: a title, the filter notified=0, a
        // newest-first sort and position 0. With post times one hour apart, position 0 is job-0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobDetailsActivity.class)
                .putExtra("TITLE_ID", R.string.title_new).putExtra("FILTER", "notified=0")
                .putExtra("SORT_BY", "postedDate DESC").putExtra("position", 0);
        JobDetailsActivity details = Robolectric.buildActivity(JobDetailsActivity.class, intent).setup().get();
        Waits.until("the first job read", () -> read().equals(Arrays.asList("job-0")));

        // Cards are JobGalleryFragments kept apart from the pager pages. card() returns one only
        // once its view exists, so this wait also covers inflation.
        Waits.until("the third card", () -> card(details, 2) != null);
        // the fragment's view wraps the card
        ((ViewGroup) card(details, 2).getView()).getChildAt(0).performClick();
        ControlledSwipeViewPager pager = (ControlledSwipeViewPager) details.findViewById(R.id.details_pager);
        // The tap moves the pager straight to the card's position, 2.
        assertEquals(2, pager.getCurrentItem());
        Waits.until("the third job read", () -> read().size() == 2);
        // read() sorts by guid, so the list shows job-0 and job-2 and no job-1: the jump from
        // position 0 to 2 does not mark the job between them.
        assertEquals(Arrays.asList("job-0", "job-2"), read());
    }

    /**
     * Waits for the New tab fragment, which FragmentPagerAdapter tags android:switcher:<pager
     * id>:0, to have a view. It then looks the fragment up again because the lambda cannot hand
     * its result out.
     */
    private static ListView newTabList(MainActivity main) {
        Waits.until("the New tab", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + main.pager.getId() + ":0");
            return f != null && f.getView() != null;
        });
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + main.pager.getId() + ":0");
        return ((ListFragment) f).getListView();
    }

    /** The guids that a main screen tab's query lists, in its order. */
    private List<String> tab(MainActivity main, int tab) {
        // Asks the adapter for the tab's fragment only to read its FILTER and SORT_BY arguments,
        // so the query run here is the one that tab lists.
        Bundle args = ((FragmentPagerAdapter) main.pager.getAdapter()).getItem(tab).getArguments();
        return guids(args.getString("FILTER"), args.getString("SORT_BY"));
    }

    /**
     * Every job with a read time, sorted by guid so the order does not depend on when each job was
     * read.
     */
    private List<String> read() {
        return guids("lastReadOn>0", "guid");
    }

    /**
     * Queries the guid column alone with the given where clause and sort, and returns the guids in
     * cursor order; an empty result gives an empty list.
     */
    private List<String> guids(String filter, String sortBy) {
        List<String> guids = new ArrayList<String>();
        Cursor c = resolver.query(JobDao.URI, new String[] { "guid" }, filter, null, sortBy);
        while (c.moveToNext()) {
            guids.add(c.getString(0));
        }
        c.close();
        return guids;
    }

    /**
     * The guid goes in as a bound argument, and the row must exist. A null column comes back as
     * null, which the short URL wait relies on.
     */
    private String column(String guid, String column) {
        Cursor c = resolver.query(JobDao.URI, new String[] { column }, "guid=?", new String[] { guid }, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /**
     * Scans the activity's fragments for the JobDetailsFragment at this position; the result is
     * null while that page is not built.
     */
    private static View page(JobDetailsActivity details, int position) {
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (f instanceof JobDetailsFragment && f.getArguments().getInt("position") == position) {
                return f.getView();
            }
        }
        return null;
    }

    /**
     * Works like page() but for gallery cards, and matches only once the card's view exists, so
     * callers can wait for a non-null result.
     */
    private static Fragment card(JobDetailsActivity details, int position) {
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (f instanceof JobGalleryFragment && f.getArguments().getInt("position") == position && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    /** Taps the item with this title in the window's action bars. */
    private static void click(JobDetailsActivity details, int title) {
        // Searches the whole window because the item may sit in either action bar. assertNotNull
        // fails with the missing title rather than with a NullPointerException on the tap.
        View item = find(details.getWindow().getDecorView(), details.getString(title));
        assertNotNull("no item " + details.getString(title), item);
        item.performClick();
    }

    /**
     * Depth-first search, in child order, for the first TextView whose text or content description
     * equals the title, so an icon-only item matches by description. A missing description becomes
     * the string "null" through String.valueOf, so it matches no ordinary title.
     */
    private static View find(View v, String title) {
        if (v instanceof TextView && (title.contentEquals(((TextView) v).getText())
                || title.contentEquals(String.valueOf(v.getContentDescription())))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
