/*
 * Shows the saved search history as a list loaded from the search content provider, most recently
 * run first, and lets the user rerun, hide, repopulate or toggle notifications for an entry. Row
 * holders post SearchEvent objects on the bus held by CacheManager, and onSearchEventReceived
 * sends each action to a handler that updates the provider or opens the results screen. The
 * action-bar country spinner is built in onCreateOptionsMenu, which also starts the loader, so the
 * list loads only after the spinner exists. The missTheBus flag lets only selections that follow a
 * touch write the country to the cache and post it on the bus.
 */
package evtetra.android.hireadroid;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.dao.SearchDao;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.ui.CountryListSpinner;
import evtetra.android.hireadroid.ui.EmptyWidget;
import evtetra.android.hireadroid.utils.CacheManager;
import evtetra.android.hireadroid.utils.Utils;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.ocpsoft.pretty.time.PrettyTime;

public class SearchActivity extends AbsJobrioActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Shared PrettyTime used by every Holder to turn a search's lastExec into the relative-time
     * text of its row.
     */
    private static final PrettyTime PT = new PrettyTime();
    protected CursorAdapter adapter;
    private EmptyWidget empty;
    private ListView list;
    public CacheManager cacheMgr;
    private DataSetObserver observer;
    private LoaderManager loaderManager;
    private CountryListSpinner countrySpinner;
    /**
     * True means the next spinner selection comes from code and must be ignored; a touch clears
     * it, and onItemSelected sets it again after handling one user selection.
     */
    private boolean missTheBus = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loaderManager = getSupportLoaderManager();
        cacheMgr = CacheManager.instanceOf(this);

        setContentView(R.layout.search_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter starts without a cursor; onLoadFinished swaps in each loaded cursor.
        adapter = new Adapter(this, null);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        // The two string resource ids are passed to EmptyWidget under "TEXT1" and "TEXT2" for the
        // text it shows when the history is empty.
        Bundle args = new Bundle();
        args.putInt("TEXT1", R.string.lbl_empty_search_txt1);
        args.putInt("TEXT2", R.string.lbl_empty_search_txt2);
        empty = new EmptyWidget(findViewById(android.R.id.empty), args, this);
        list.setEmptyView(empty.switcher);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection comes from the "FILTER" argument, which loadRecords sets to "hide=0" so
        // hidden entries are left out. Sorting by last_exec descending puts the most recent search
        // at position 0.
        return new CursorLoader(this, SearchDao.URI, SearchDao.PROJECTION,
                args == null ? null : args.getString("FILTER"), null,
                "last_exec DESC");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem m = menu.getItem(0);

        // setup country selection in the action bar
        countrySpinner = new CountryListSpinner(this, null);
        // The spinner becomes the action view of the first item of search_menu.
        m.setActionView(countrySpinner);

        // Returning false lets the spinner still handle the touch; clearing the flag marks the
        // selection that follows as the user's.
        countrySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SearchActivity.this.missTheBus = false;
                return false;
            }
        });
        countrySpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(IcsAdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
                // A user pick stores the country name under "COUNTRY", posts the Country object
                // from the row's tag on the bus, and sets the flag back so later selections made
                // in code are ignored.
                if (!SearchActivity.this.missTheBus) {
                    SearchActivity.this.cacheMgr.putString("COUNTRY", ((Country) view.getTag()).name());
                    SearchActivity.this.cacheMgr.getBus().post(view.getTag());
                    missTheBus = true;
                }
            }
        });
        // Restores the cached country, defaulting to the name of Country.US. The flag is still
        // true here, so this selection is not posted.
        countrySpinner.setSelection(Country.getPosition(CacheManager.instanceOf(this)
                .getString("COUNTRY", Country.US.name())));

        // get search history data
        loadRecords();

        return true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer reads from the cursor the loader is
        // releasing.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        empty.switchTo(1);
        adapter.swapCursor(data);

        // auto-load most recent search
        if (!adapter.isEmpty()) {
            // Item 0 is the most recent search because of the last_exec DESC order.
            Search search = SearchDao.createFromCursor((Cursor) adapter.getItem(0));
            if (search != null) {

                // only create loop if there are search history records to
                // process
                data.setNotificationUri(getContentResolver(), SearchDao.URI);

                // populate form with the most recent search data
                cacheMgr.getBus().post(new SearchEvent(Search.POPULATE_ACTION, search));
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // navigate up one level in the application structure
                NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
                break;
        }
        return false;
    }

    /**
     * The observer is created once and reused across resumes; onResume registers it with the
     * adapter right after this call.
     */
    public void registerDataSetObserver() {

        if (observer == null) {
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                }
            };
        }

        IntentFilter filter = new IntentFilter(Search.SEARCH_ACTION);
        filter.addAction(Search.DELETE_ACTION);
        filter.addAction(Search.NOTIFY_ACTION);
        filter.addAction(Country.UPDATE_ACTION());
        filter.addAction(Search.POPULATE_ACTION);
    }

    /**
     * The null checks allow this to run before the adapter or observer exists.
     */
    private void unregisterDataSetObserver() {

        if (adapter != null && observer != null) {
            adapter.unregisterDataSetObserver(observer);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSearchEventReceived(SearchEvent event) {
        // Each action string goes to one handler; an action matching none of them is ignored.
        // POPULATE and Country.UPDATE_ACTION() both use the country of the event's search
        // location.
        if (event.action.equals(Search.SEARCH_ACTION)) {
            onSearchRequest(event.search);
        } else if (event.action.equals(Search.DELETE_ACTION)) {
            onSearchChangedRequest(event.search);
        } else if (event.action.equals(Search.NOTIFY_ACTION)) {
            onSearchNotifyChangedRequest(event.search);
        } else if (event.action.equals(Search.POPULATE_ACTION) ||
                event.action.equals(Country.UPDATE_ACTION())) {
            updateCountrySelection(event.search.location.country);
        }
    }

    /**
     * Writes only the notify column, 1 or 0, to the row with the search's guid; switching
     * notifications on also asks CacheManager to send its alarm broadcast.
     */
    private void onSearchNotifyChangedRequest(Search s) {
        ContentResolver resolver = getContentResolver();
        ContentValues v = new ContentValues();
        v.put("notify", s.notify ? 1 : 0);

        resolver.update(SearchDao.URI, v, "guid=?", new String[] {
            s.guid
        });
        if (s.notify) {
            CacheManager.instanceOf(this).sendAlarmBroadcast();
        }

    }

    /**
     * Reached for DELETE: the remove button set hide to true first, so writing all the search's
     * values by guid drops the row from the hide=0 query.
     */
    private void onSearchChangedRequest(Search s) {

        ContentResolver resolver = getContentResolver();
        resolver.notifyChange(SearchDao.URI, null);
        resolver.update(SearchDao.URI, s.toContentValues(), "guid=?", new String[] {
            s.guid
        });
    }

    @Subscribe
    public void onAddressUpdate(Address address) {
        // Picks the Country constant whose name equals the address's country code.
        updateCountrySelection(Country.valueOf(address.getCountryCode()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume keeps the adapter with one registration
        // of the observer while the screen is visible.
        unregisterDataSetObserver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerDataSetObserver();
        adapter.registerDataSetObserver(observer);
    }

    protected void loadRecords() {
        Bundle args = new Bundle();
        // restartLoader with id 0 discards any earlier loader under that id and runs the query
        // again with these arguments.
        args.putString("FILTER", "hide=0");
        loaderManager.restartLoader(0, args, this);
    }

    @Subscribe
    public void onSearchRequest(Search s) {
        Intent intent = new Intent(this, SearchResultActivity.class);
        // SearchResultActivity reads the search back from the same "SEARCH" extra.
        intent.putExtra("SEARCH", s);
        startActivity(intent);

        EasyTracker.getTracker().sendEvent("ui_action", "job_search", s.keywords, 0L);

        // Finishing takes the history screen off the back stack, so Back from the results does not
        // return here.
        finish();
    }

    @Subscribe
    public void updateCountrySelection(Country c) {
        if (c != null && countrySpinner != null) {
            // Set before setSelection so the selection this triggers is not taken as a user choice
            // and posted again.
            missTheBus = true;
            Object country = countrySpinner.getSelectedItem();
            // The spinner and cache change only when the selected item differs from the requested
            // country.
            if (!country.equals(c)) {
                countrySpinner.setSelection(Country.getPosition(c.name()));
                CacheManager cm = CacheManager.instanceOf(this);
                String iso = c.name();
                cm.putString("COUNTRY", iso == null ? Country.US.name() : iso);
            }
        }
    }

    /**
     * Event posted on the bus for a search history item; {@link #action}
     * tells what should be done with {@link #search}.
     */
    public static class SearchEvent {
        /**
         * Set by actionNotify to the cursor position of the row that posted the event.
         */
        public int position;
        public String action;
        public Search search;

        public SearchEvent(String action, Search search) {
            super();
            this.action = action;
            this.search = search;
        }

    }

    /**
     * The third constructor argument turns on the CursorAdapter's auto-requery. newView inflates a
     * fresh row layout, and bindView fills it through a Holder.
     */
    protected static class Adapter extends CursorAdapter {

        LayoutInflater inflator;

        public Adapter(Context context, Cursor cursor) {
            super(context, cursor, true);
            inflator = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context ctx, Cursor c) {
            // A Holder found in the view's tag is reused; otherwise one is built for this view
            // before binding.
            Holder h = (Holder) view.getTag();
            if (h == null) {
                h = new Holder(ctx, view);
            }
            h.reset(c);
        }

        @Override
        public View newView(Context ctx, Cursor c, ViewGroup parent) {
            return inflator.inflate(R.layout.search_history_list_item, parent, false);
        }

    }

    /**
     * Keeps the row's views and the Search bound to it, and turns clicks, long clicks and checkbox
     * changes into SearchEvents for that search.
     */
    protected static class Holder {

        protected Context context;
        protected TextView text1;
        protected TextView text2;
        protected TextView details;
        protected ImageView flag;
        protected CheckBox notify;
        private int position;
        Search search;

        public Holder(Context ctx, View view) {
            this.context = ctx;

            text1 = (TextView) view.findViewById(android.R.id.text1);
            text2 = (TextView) view.findViewById(android.R.id.text2);
            details = (TextView) view.findViewById(R.id.details);
            flag = (ImageView) view.findViewById(R.id.flag);

            view.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hide is set before posting so the DELETE handler writes the hidden state
                    // back to the provider.
                    search.hide = true;
                    actionNotify(Search.DELETE_ACTION);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionNotify(Search.SEARCH_ACTION);
                }
            });

            // long click populates the search form with this search
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    actionNotify(Search.POPULATE_ACTION);
                    return true;
                }
            });

            Utils.setDefaultTypeface(context, text1, text2, details);

            notify = (CheckBox) view.findViewById(R.id.checkNotify);
            // This also fires when reset changes the checked state; only a change from the bound
            // search's value posts a NOTIFY event.
            notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (search.notify != isChecked) {
                        search.notify = isChecked;
                        actionNotify(Search.NOTIFY_ACTION);
                    }
                }

            });

        }

        public void reset(Cursor c) {
            // search is replaced before setChecked, so a change fired by binding finds the row's
            // own notify value and posts nothing.
            search = SearchDao.createFromCursor(c);
            // Kept so the events this row posts carry its cursor position.
            position = c.getPosition();
            notify.setChecked(search.notify);
            reset(search);
        }

        private void reset(Search search) {
            text1.setText(search.keywords);
            // For a location text "X" with radius 25 and the default unit "ml", text2 shows "X [25
            // ml]"; an empty location text is shown empty, without the radius.
            String address = search.location.toString();
            if (!TextUtils.isEmpty(address)) {
                address = new StringBuilder(address)
                        .append(" [")
                        .append(search.location.radius)
                        .append(" ")
                        .append(CacheManager.instanceOf(context).getDefaultString(
                                "distance_metrics", "ml"))
                        .append("]")
                        .toString();
            }
            text2.setText(address);

            flag.setImageResource(search.location.country.icon);

            // The relative time of the last run is followed by the run count, for example "[1
            // time]" when numExecs is 1 and "[3 times]" when it is 3.
            details.setText(new StringBuilder(PT.format(search.lastExec)).append(" [")
                    .append(search.numExecs).append(search.numExecs == 1 ? " time" : " times")
                    .append("]").toString());

        }

        /**
         * The event carries the currently bound search and row position and goes on the bus shared
         * through CacheManager.
         */
        protected void actionNotify(String action) {
            SearchEvent event = new SearchEvent(action, search);
            event.position = position;
            Bus bus = CacheManager.instanceOf(context).getBus();
            bus.post(event);
        }
    }
}
