/*
 * Opens the result screen for a Search and drives the engine tabs in its pager: tab finds a
 * fragment once the pager has made its view, then rows, titles and footer read its list and
 * footer. The tests wait on the looper while pages load, scroll or click the footer to ask for
 * more, inject a failure, and pick a sort from the menu. They also read job and search rows back
 * through the provider to check which jobs were kept and how many times a search has run. After
 * each test, background tasks are allowed to finish.
 */
package evtetra.android.hireadroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.dao.SearchDao;
import evtetra.android.hireadroid.engine.SearchEngine;
import evtetra.android.hireadroid.engine.fragments.AbsEngineSearchFragment;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.net.HttpManager;
import evtetra.android.hireadroid.ui.EndlessFooterView;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Search results per engine, against the stand-in server's job list: the tabs list the
 * matches and page on, and the fragment's own rules (paging stop, errors, sort) hold.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

    /**
     * Pager positions of the two engine tabs used here.
     */
    private static final int INDEED = 1, SIMPLY_HIRED = 7;

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @After
    public void finishBackgroundWork() {
        // Runs after every test, a failed one included, so tasks started by that test end before
        // the next test opens the database.
        Waits.backgroundTasksDone();
    }

    @Test
    public void searchListsMatchesPagesOnShowsNoMatchAndCountsReruns() {
        Search java = search("java", "Boston, MA");
        SearchResultActivity a = open(java);
        AbsEngineSearchFragment indeed = tab(a, INDEED);
        Waits.until("Indeed's jobs", () -> rows(indeed) == 4);
        // Compared as a set, since only which titles appear is checked, not their order.
        assertEquals(new HashSet<String>(Arrays.asList("QA Engineer", "Android Developer", "Senior Java Developer",
                "Java Backend Engineer")), titles(indeed));
        // four of four: no more pages
        assertEquals(View.INVISIBLE, footer(indeed).action.getVisibility());
        // The search was never inserted here, so the history row with execs 1 is written by
        // opening the results.
        Waits.until("the search in the history", () -> execs(java) == 1);

        // 26 jobs with "for": 20, then the rest once the list is scrolled to its end
        AbsEngineSearchFragment simplyHired = tab(open(search("for", "")), SIMPLY_HIRED);
        Waits.until("the first page", () -> rows(simplyHired) == 20);
        scrollToEnd(simplyHired);
        Waits.until("the second page", () -> rows(simplyHired) == 26);
        // 20 rows came from page 1 and the remaining 6 from page 2, so the page counter stands at
        // 2.
        assertEquals(2, simplyHired.getCurrentSearch().page);
        scrollToEnd(simplyHired);
        // A second scroll at the end has nothing to wait for, so the looper just runs for a while;
        // the page must still be 2, with no request for page 3.
        Waits.settle(300);
        assertEquals(2, simplyHired.getCurrentSearch().page);
        assertEquals(View.INVISIBLE, footer(simplyHired).action.getVisibility());

        AbsEngineSearchFragment none = tab(open(search("cobol", "Boston, MA")), INDEED);
        ViewSwitcher empty = (ViewSwitcher) none.getView().findViewById(android.R.id.empty);
        // Child 1 of the empty switcher holds the "no jobs" message.
        Waits.until("the empty message", () -> empty.getDisplayedChild() == 1);
        assertEquals("No jobs found", ((TextView) empty.findViewById(android.R.id.text1)).getText().toString());

        open(search("java", "Boston, MA"));
        // A fresh Search with the same keywords and address is counted on java's history row,
        // taking execs from 1 to 2.
        Waits.until("the rerun counted", () -> execs(java) == 2);
    }

    @Test
    public void footerShowsAnErrorAndRetriesThePageAndSortRerunsFromTheFirst() {
        Search forAll = search("for", "");
        SearchResultActivity a = open(forAll);
        AbsEngineSearchFragment f = tab(a, SIMPLY_HIRED);
        Waits.until("the first page", () -> rows(f) == 20);
        EndlessFooterView footer = footer(f);
        assertEquals("Tap for more", footer.message.getText().toString());

        // the footer asks for page 2, which fails
        footer.action.performClick();
        // The spinner shows while page 2 is requested.
        assertEquals(View.VISIBLE, footer.progress.getVisibility());
        // The page-2 request started by the click is cancelled before the failure is reported by
        // hand.
        HttpManager.instanceOf(a).onRequestCancel(f.getCurrentSearch());
        f.onSearchFailed(new SocketTimeoutException("java.net.SocketTimeoutException: Read timed out"));
        // Given the message "java.net.SocketTimeoutException: Read timed out", the footer shows
        // "Search failed: Read timed out", without the class name before the colon.
        assertEquals("Search failed: Read timed out", footer.message.getText().toString());
        assertEquals(View.INVISIBLE, footer.progress.getVisibility());
        footer.action.performClick();
        // Retrying asks for the failed page again, so the page stays 2 instead of going to 3.
        assertEquals(2, f.getCurrentSearch().page);
        Waits.until("page 2 again", () -> rows(f) == 26);

        // by relevance: this engine's rows for the search go and page 1 runs again
        Job stale = Job.instanceOf("SimplyHired");
        stale.guid = "stale";
        stale.search = forAll;
        // A job stored under this search for this engine, which the sort must clear.
        resolver.insert(JobDao.URI, stale.toContentValues());
        shadowOf(a).clickMenuItem(R.id.menu_sort_relevance);
        // Checked right after the menu click: the page goes back to 1 and the stored row is
        // already gone.
        assertEquals(1, f.getCurrentSearch().page);
        assertFalse("the old rows stay", guids(forAll).contains("stale"));
        Waits.until("page 1 by relevance", () -> rows(f) == 20);
        // Sort value 1 is the one the engine holds after the relevance item is picked.
        assertEquals(1, SearchEngine.instanceOf(a, "SimplyHired").getSortBy());
    }

    private static Search search(String keywords, String address) {
        Location loc = new Location(Country.US);
        loc.address = address;
        return new Search(keywords, loc);
    }

    private static SearchResultActivity open(Search search) {
        // The search is passed as the "SEARCH" extra, the key SearchActivityTest also reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("SEARCH", search);
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    /** The tab at this position, selected, once its view is made. */
    private static AbsEngineSearchFragment tab(SearchResultActivity a, int position) {
        a.pager.setCurrentItem(position);
        // A FragmentPagerAdapter tags each fragment it adds as "android:switcher:" plus the
        // pager's view id and the item id, which here is the position.
        String tag = "android:switcher:" + a.pager.getId() + ":" + position;
        Waits.until("tab " + position, () -> {
            AbsEngineSearchFragment f = (AbsEngineSearchFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
            // The fragment can exist before its view does, so the wait also needs getView.
            return f != null && f.getView() != null;
        });
        return (AbsEngineSearchFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static int rows(AbsEngineSearchFragment f) {
        return f.getListAdapter().getCount();
    }

    private static Set<String> titles(AbsEngineSearchFragment f) {
        return new HashSet<String>(Rows.titles(f));
    }

    private static EndlessFooterView footer(AbsEngineSearchFragment f) {
        // The footer is found as the parent of the view with id progress.
        return (EndlessFooterView) f.getView().findViewById(R.id.progress).getParent();
    }

    /** Scrolls the list down to its end, as a user's swipes do. */
    private static void scrollToEnd(AbsEngineSearchFragment f) {
        ListView list = f.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Scrolling one list height per row is more than enough to pass the last row.
            list.scrollListBy(list.getHeight());
        }
        // Lets the scroll listener run and start the next page request.
        Waits.settle(100);
    }

    private Set<String> guids(Search search) {
        Set<String> guids = new HashSet<String>();
        // Every job guid stored under the search's guid.
        Cursor c = resolver.query(JobDao.URI, new String[] { "guid" }, "searchGuid=?", new String[] { search.getGuid() }, null);
        while (c.moveToNext()) {
            guids.add(c.getString(0));
        }
        c.close();
        return guids;
    }

    private int execs(Search search) {
        Cursor c = resolver.query(SearchDao.URI, SearchDao.PROJECTION, "guid=?", new String[] { search.getGuid() }, null);
        // 0 when the search has no history row yet.
        int n = c.moveToFirst() ? c.getInt(c.getColumnIndex("execs")) : 0;
        c.close();
        return n;
    }
}
