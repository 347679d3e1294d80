/*
 * Shows the results of one search as tabbed pages, one per engine tag that CacheManager returns.
 * On creation the search from the "SEARCH" extra is written to the search provider on a background
 * task, raising its run count or inserting it. Tabs and pages are kept in step both ways:
 * EnginePagerAdapter moves the pager when a tab is selected, and the page-change listener selects
 * the tab, moves any spinner found in the window and posts analytics. Each page is a fragment
 * whose class name is built from its engine tag. After creation an ad is shown when CacheManager
 * reports ad support.
 */
package evtetra.android.hireadroid;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Spinner;

import evtetra.android.hireadroid.dao.SearchDao;
import evtetra.android.hireadroid.engine.SearchEngine;
import evtetra.android.hireadroid.engine.fragments.AbsEngineSearchFragment;
import evtetra.android.hireadroid.event.PageSelectedEvent;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.CacheManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;
import com.google.ads.searchads.SearchAdRequest;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Date;

public class SearchResultActivity extends AbsJobrioActivity {

    private static final String TAG = SearchResultActivity.class.getSimpleName();
    protected EnginePagerAdapter adapter;
    public ViewPager pager;
    private ActionBar ab;
    /**
     * Engine tags in tab order, used to map a page index back to its engine.
     */
    private String[] pages;
    private Search search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_result_view);
        // The search is passed as a serializable extra, as SearchActivity does.
        search = (Search) getIntent().getSerializableExtra("SEARCH");

        // The database write runs on a background task, so tab setup does not wait for it.
        updateSearchToDb(search);

        pages = CacheManager.instanceOf(this).getEngines();

        // setup action bar for tabs
        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ab.setDisplayShowTitleEnabled(true);

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new EnginePagerAdapter(this, pager);
        pager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive, so moving between nearby
        // engines does not rebuild their fragments.
        pager.setOffscreenPageLimit(2);

        String[] engines = CacheManager.instanceOf(this).getEngines();
        // Each engine tag adds one tab and one page, so a tab's index equals its page index.
        for (String tag : engines) {
            SearchEngine engine = SearchEngine.instanceOf(this, tag);
            adapter.addTab(ab.newTab().setText(engine.title), tag);
        }

        // update UI with tab selection changes
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the selected tab in step when the user swipes between pages.
                ab.getTabAt(position).select();
                // The walk starts at the content frame's parent, so it covers views around the
                // activity layout, not only inside it.
                ViewParent root = findViewById(android.R.id.content).getParent();
                findAndUpdateSpinner(root, position);
                postPageSelectedEvent(position);
            }

            // Depth-first walk that sets the first Spinner found to the page position and returns
            // true; it skips the content frame's subtree and returns false when no spinner is
            // found.
            private boolean findAndUpdateSpinner(Object root, int position) {
                boolean found = true;
                if (root instanceof Spinner) {
                    Spinner spinner = (Spinner) root;
                    spinner.setSelection(position);
                } else {
                    if (root instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) root;
                        if (group.getId() != android.R.id.content) {
                            for (int i = 0; i < group.getChildCount(); i++) {
                                if (findAndUpdateSpinner(group.getChildAt(i), position))
                                    return found;
                            }
                        }
                    }
                    found = false;
                }
                return found;
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (CacheManager.instanceOf(this).isAdSupported()) {
            onAdDisplay();
        }
    }

    private void onAdDisplay() {

        // open the webview cache database first; skip the ad if that fails
        try {
            SQLiteDatabase cacheDb = this.openOrCreateDatabase("webviewCache.db", MODE_PRIVATE, null);
            if (cacheDb != null) {
                cacheDb.close();
            }
        } catch (Throwable t) {
            Log.w(TAG, t);
            return;
        }

        LinearLayout view = (LinearLayout) findViewById(R.id.adview_stub);
        try {

            // The ad view is inflated with no parent and then added to the adview_stub layout.
            AdView adview = (AdView) getLayoutInflater().inflate(R.layout.adview, null);
            view.addView(adview);

            SearchAdRequest request = new SearchAdRequest();
            request.setCustomChannels("jobrio");

            // Set some colors to match the look and feel of our app.
            request.setBackgroundColor(Color.parseColor("#656565"));
            request.setAnchorTextColor(Color.parseColor("#f7c062"));
            // The ad query comes from the current search.
            request.setQuery(search.toAdQuery());
            adview.loadAd(request);
        } catch (Exception e) {

            // A failure while building or loading the ad is logged and the results screen carries
            // on without it.
            Log.e(TAG, "Failed to load ad", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.search_results_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the menu_search item reports the click as handled.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
                break;
            case R.id.menu_search:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled;
    }

    private void updateSearchToDb(final Search search) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Starts at 1, so a new row is inserted with execs 1 and a stored row with execs 4
                // is updated to 5.
                int num = 1;
                ContentResolver cr = getContentResolver();
                String[] guidVal = {
                    search.getGuid()
                };
                Cursor c = cr.query(SearchDao.URI, SearchDao.PROJECTION, "guid=?",
                        guidVal, null);
                ContentValues vals = search.toContentValues();
                try {
                    if (c != null && c.moveToFirst()) {
                        // update existing database record
                        num += c.getInt(c.getColumnIndex("execs"));
                        // The stored craigs_url is copied onto the search object before the row is
                        // rewritten.
                        search.craigsUrl = c.getString(c.getColumnIndex("craigs_url"));
                        vals.put("execs", num);
                        vals.put("last_exec", new Date().getTime());

                        cr.update(SearchDao.URI, vals, "guid=?", guidVal);
                    } else {
                        // insert new search as a database record
                        vals.put("execs", num);
                        cr.insert(SearchDao.URI, vals);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to update search to db", e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return null;
            }
        }.execute();
    }

    protected void postPageSelectedEvent(int position) {
        if (pages != null) {
            EasyTracker.getTracker().sendEvent("ui_action", "view_results", pages[position], 0L);

            // if current page is LinkedIn then notify page selection
            if (pages.length > position && "LinkedIn".equals(pages[position])) {
                CacheManager.instanceOf(this).getBus()
                        .post(new PageSelectedEvent(position));
            }
        }
    }

    public static class EnginePagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener,
            JobrioConstants {

        protected final SearchResultActivity activity;
        protected ViewPager pager;
        private final ActionBar actionBar;
        protected CacheManager cacheManager;
        /**
         * Engine tags in the order added; index i is both page i and tab i.
         */
        protected final ArrayList<String> tags = new ArrayList<String>();

        public EnginePagerAdapter(SearchResultActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            this.activity = activity;
            this.pager = pager;
            this.actionBar = activity.getSupportActionBar();

        }

        /**
         * The tag is stored on the tab so onTabSelected can find its page, and
         * notifyDataSetChanged lets the pager see the new count.
         */
        public void addTab(ActionBar.Tab tab, String tag) {
            tags.add(tag);
            tab.setTag(tag);
            tab.setTabListener(this);
            actionBar.addTab(tab);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Fragment getItem(int position) {
            String name;
            Bundle args = new Bundle();

            String tag = tags.get(position);
            args.putString("ENGINE_TAG", tag);
            // Holds the pager's current item when the fragment is made, which need not be this
            // page's index.
            args.putInt("position", activity.pager.getCurrentItem());
            // Each fragment gets the result of copy() on the intent's search rather than the
            // intent's object.
            args.putSerializable("SEARCH",
                    ((Search) activity.getIntent()
                            .getSerializableExtra("SEARCH")).copy());
            // For a tag "X" this builds "evtetra.android.hireadroid.engine.fragments.XFragment",
            // the package of AbsEngineSearchFragment plus the tag and "Fragment".
            name = new StringBuilder(AbsEngineSearchFragment.class.getPackage().getName())
                    .append(".").append(tag).append("Fragment").toString();
            return Fragment.instantiate(activity, name, args);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tags.get(position);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // no action for tab selection reselect
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Object tag = tab.getTag();
            for (int i = 0; i < tags.size(); i++) {
                // Reference comparison works because the tab's tag is the same String object
                // stored in tags by addTab.
                if (tags.get(i) == tag) {
                    pager.setCurrentItem(i, true);
                }
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // no action for tab selection unselect
        }

    }

}
