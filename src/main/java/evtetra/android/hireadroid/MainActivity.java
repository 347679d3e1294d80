/*
 * Main screen with four tabs, new, recently viewed, rated and noted, each a CursorSearchFragment
 * set up with its own filter, sort order and empty-state texts. Tab selections and page swipes are
 * kept in step by the adapter's tab listener and onPageSelected. On creation it may open
 * SearchActivity when no searches exist, starts a location lookup when no country is cached, and
 * cancels the app's notifications. The lookup result arrives through the two @Subscribe handlers,
 * which store the country and a default distance unit.
 */
package evtetra.android.hireadroid;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.dao.SearchDao;
import evtetra.android.hireadroid.search.CursorSearchFragment;
import evtetra.android.hireadroid.utils.CacheManager;
import evtetra.android.hireadroid.utils.GetLocationTask;
import evtetra.android.hireadroid.utils.Utils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends AbsJobrioActivity
	implements JobrioConstants, ViewPager.OnPageChangeListener
{
	protected ViewPager pager;
	private Adapter adapter;	
	
	private final Map<Integer, Integer> pageCounts = new ConcurrentHashMap<Integer, Integer>(3);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When no search rows exist yet, the search screen is opened on top of this one.
		if (noSearchesYet()) {
			CacheManager.instanceOf(this).putBoolean("NO_SEARCHES", false);
			startActivity(new Intent(this, SearchActivity.class));
		}
		
		pageCounts.put(0, 0);
		pageCounts.put(1, 0);
		pageCounts.put(2, 0);
		
		setContentView(R.layout.search_result_view);
		
		adapter = new Adapter(this);
		
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);

		// Tabs are added in the same order as the adapter's positions 0 to 3, so a tab index
		// equals its page index.
		adapter.addTab(actionBar, actionBar.newTab(), R.string.title_new);
		adapter.addTab(actionBar, actionBar.newTab(), R.string.title_recently_viewed);
		adapter.addTab(actionBar, actionBar.newTab(), R.string.title_rated);
		adapter.addTab(actionBar, actionBar.newTab(), R.string.title_noted);
		
		final CacheManager cm = CacheManager.instanceOf(this);
		if (cm.getString("COUNTRY", null) == null) {
			// Runs only while no country is cached; the outcome comes back through
			// onLocationObtainedEvent or onLocationErrorEvent.
			new GetLocationTask(this).execute();
		}
		
		pager.setCurrentItem(0);
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears every notification this app has posted.
		nm.cancelAll();
	}
	
	/**
	 * Queries only while NO_SEARCHES is true, which is also the default when the flag is absent,
	 * then clears the flag so later creations skip the query. Example: flag true and 0 search rows
	 * gives true; flag true and 3 rows gives false.
	 */
	private boolean noSearchesYet() {
		CacheManager cm = CacheManager.instanceOf(this);
		if (cm.getBoolean("NO_SEARCHES", true)) {
			Cursor countCursor = getContentResolver().query(SearchDao.URI, new String[] {"count(*) AS count"}, null, null, null);
			// A count(*) query yields exactly one row, so moving to the first row reads the total.
			countCursor.moveToFirst();
			int count = countCursor.getInt(0);
			countCursor.close();
			CacheManager.instanceOf(this).putBoolean("NO_SEARCHES", false);
			return count < 1;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_search:
			startActivity(new Intent(this, SearchActivity.class));
			break;
		case R.id.menu_feedback:
			onSendFeedback();
			break;
		case R.id.menu_settings:
			startActivity(new Intent(this, JobrioPreferenceActivity.class));
			break;
		default:
			// Unknown items return false so other handlers may process them.
			return false;
		}
		return true;
	}

	private void onSendFeedback() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("*/*");
		// EXTRA_EMAIL expects an array of addresses.
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "Jobrio support <support@app.example>" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Jobrio feedback");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "[Add your message here]\n\n" +  Utils.getDeviceInfo(this));
		startActivity(Utils.createEmailOnlyChooserIntent(this, emailIntent, "Send via email"));
    }
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the selected tab in step with a page reached by swiping.
		actionBar.setSelectedNavigationItem(position);
	}
	
	public class Adapter extends FragmentPagerAdapter
		implements ActionBar.TabListener, JobrioConstants
	{
		private final MainActivity activity;

		public Adapter(MainActivity activity) {
			super(activity.getSupportFragmentManager());
			this.activity = activity;
		}
		
		@Override
		public int getCount() {
			// Fixed at four pages, matching the four tabs added in onCreate.
			return 4;
		}
		
		public void addTab(ActionBar ab, ActionBar.Tab tab, int title) {
			tab.setTabListener(this);
			tab.setText(title);
			ab.addTab(tab);
			notifyDataSetChanged();
		}
		
		/**
		 * Builds the fragment arguments for a page. Every position sorts by postedDate DESC;
		 * position 2 also sorts by rating and position 3 by note. Any position above 2 falls to
		 * the noted page. Example: position 2 gives filter "rating>0" and sort "postedDate DESC,
		 * rating DESC".
		 */
		@Override
		public Fragment getItem(int position) {
			int title;
			int errMsgId;
			String filter;
			String sortBy = "postedDate DESC";
			int txt1;
			int txt2;
			if (position == 0) {
				title = R.string.title_new;
				errMsgId = R.string.info_no_new_jobs;
				filter = "notified=0";
				txt1 = R.string.lbl_empty_new_txt1;
				txt2 = R.string.lbl_empty_new_txt2;
			} else if (position == 1) {
				title = R.string.title_recently_viewed;
				errMsgId = R.string.info_no_recent_jobs;
				filter = "lastReadOn>0";
				txt1 = R.string.lbl_empty_recent_txt1;
				txt2 = R.string.lbl_empty_recent_txt2;
			} else if (position == 2) {
				title = R.string.title_rated;
				errMsgId = R.string.info_no_favorite_jobs;
				filter = "rating>0";
				sortBy += ", rating DESC";
				txt1 = R.string.lbl_empty_rated_txt1;
				txt2 = R.string.lbl_empty_rated_txt2;
			} else {
				title = R.string.title_noted;
				errMsgId = R.string.info_no_noted_jobs;
				filter = "note NOT NULL AND note!=''";
				sortBy += ", note";
				txt1 = R.string.lbl_empty_noted_txt1;
				txt2 = R.string.lbl_empty_noted_txt2;
			}
			Bundle args = new Bundle();
			args.putInt("TITLE_ID", title);
			args.putInt("ERROR", errMsgId);
			args.putString("FILTER", filter);
			args.putString("SORT_BY", sortBy);
			args.putInt("position", position);
			args.putInt("TEXT1", txt1);
			args.putInt("TEXT2", txt2);
			// FragmentPagerAdapter calls getItem only when no fragment exists yet for the
			// position, so these arguments are fixed when the page is first created.
			return Fragment.instantiate(activity, CursorSearchFragment.class.getName(), args);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			int title;
			if (position == 0) {
				title = R.string.title_new;
			} else if (position == 1) {
				title = R.string.title_recently_viewed;
			} else if (position == 2) {
				title = R.string.title_rated;
			} else {
				title = R.string.title_noted;
			}
			return activity.getString(title);
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Scrolls smoothly to the page matching the selected tab.
			activity.pager.setCurrentItem(tab.getPosition(), true);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

	@Subscribe
	public void onLocationObtainedEvent(Address address) {
		String iso = address.getCountryCode();
		final CacheManager cm = CacheManager.instanceOf(this);
		cm.putString("COUNTRY", iso==null ? Country.US.name() : iso);
		cm.putDefaultString("distance_metrics", iso==null || Country.US.name().equals(iso)?"ml":"km");
	}
	
	@Subscribe
	public void onLocationErrorEvent(Throwable t) {
		final CacheManager cm = CacheManager.instanceOf(this);
		cm.putString("COUNTRY", Country.US.name()).putDefaultString("distance_metrics", "ml");
	}
}
