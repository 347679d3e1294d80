/*
 * Shows one list of stored jobs as swipeable pages, with a matching strip of cards. onCreate
 * starts a CursorLoader from the intent's extras. Each load hands the same cursor to the pager's
 * Adapter and to the gallery, and only the first load jumps to the tapped position. After every
 * pager update the Adapter calls onPagesAdded, which selects the card and posts an update for a
 * page newly in view. Bus events, received while resumed through the base class, move the pager,
 * hide or show the cards, and open or close the web view for a posting.
 */
package evtetra.android.hireadroid;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.FragmentStatePagerCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.job.JobDetailsEvent;
import evtetra.android.hireadroid.job.JobDetailsFragment;
import evtetra.android.hireadroid.ui.ActionModeSupport;
import evtetra.android.hireadroid.ui.ControlledSwipeViewPager;
import evtetra.android.hireadroid.ui.JobDetailsGallery;
import evtetra.android.hireadroid.utils.CacheManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

/**
 * Job details: the list of the screen that opened it (the extras TITLE_ID, FILTER, FILTER_ARGS,
 * SORT_BY that SearchAdapter puts), one JobDetailsFragment page per job opened at "position", a
 * strip of job cards, and a web view for the posting.
 */
public class JobDetailsActivity extends AbsJobrioActivity
	implements ActionModeSupport, LoaderManager.LoaderCallbacks<Cursor>
{
	private ControlledSwipeViewPager pager;
	private Adapter adapter;
	private JobDetailsGallery<?> gallery;
	private WebView browser;
	/**
	 * True once the pager is set to the tapped job.
	 */
	private boolean positioned;
	/**
	 * The page last shown, -1 before the first.
	 */
	private int shown = -1;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_details_view);
		final Bundle extras = getIntent().getExtras();
		setTitle(extras.getInt("TITLE_ID"));
		actionBar.setDisplayHomeAsUpEnabled(true);

		pager = (ControlledSwipeViewPager) findViewById(R.id.details_pager);
		adapter = new Adapter(this);
		pager.setAdapter(adapter);
		gallery = JobDetailsGallery.instanceOf(this, findViewById(R.id.details_gallery));

		browser = (WebView) findViewById(R.id.details_browser);
		// Links open in this view rather than in another application.
		browser.setWebViewClient(new WebViewClient());
		browser.getSettings().setJavaScriptEnabled(true);

		// The extras go in as the loader's arguments, and onCreateLoader reads FILTER, FILTER_ARGS
		// and SORT_BY from them. initLoader reuses a loader with this id that already exists
		// instead of querying again.
		getSupportLoaderManager().initLoader(0, extras, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.job_details_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menuEditNote:
			// The current page's fragment starts the note's action mode.
			CacheManager.instanceOf(this).getBus().post(new Job.UpdateAction(pager.getCurrentItem(), 101));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void setSwipeEnabled(boolean enabled) {
		pager.setSwipeEnabled(enabled);
		gallery.setSwipeEnabled(enabled);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, JobDao.URI, JobDao.PROJECTION, args.getString("FILTER"),
				args.getStringArray("FILTER_ARGS"), args.getString("SORT_BY"));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Pager and gallery share the one cursor, so their positions refer to the same rows.
		adapter.swapCursor(c);
		gallery.swapCursor(c);
		// The first load opens the tapped job; later ones (a job saved) keep the page shown.
		if (!positioned) {
			positioned = true;
			// false jumps without the scroll animation. A missing extra opens the first job.
			pager.setCurrentItem(getIntent().getIntExtra("position", 0), false);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The cursor is going away, so both views drop it and neither reads it afterwards.
		adapter.swapCursor(null);
		gallery.swapCursor(null);
	}

	/**
	 * Called after each pager update, when the current page's fragment is added and hears the
	 * bus (onPageSelected can come before that); a newly shown page has its job marked read (its
	 * page saves it) and its card selected.
	 */
	void onPagesAdded() {
		final int position = pager.getCurrentItem();
		// positioned stops page 0, shown before the first load, from being taken as viewed.
		// position != shown acts once per newly shown page, since this runs after every update.
		// The count check skips an empty or shorter cursor. E.g. tapped job 4: the first update
		// after the load sees 4 and sets shown to 4; later updates on page 4 do nothing.
		if (positioned && position != shown && position < adapter.getCount()) {
			shown = position;
			gallery.setSelected(position);
			CacheManager.instanceOf(this).getBus().post(new Job.UpdateAction(position, 100));
		}
	}

	/**
	 * A tapped card: its position.
	 */
	@Subscribe
	public void onCardClick(Integer position) {
		// The card and the posted update follow in onPagesAdded once the new page's fragment is
		// added.
		pager.setCurrentItem(position);
	}

	/**
	 * True hides the card strip, false shows it.
	 */
	@Subscribe
	public void onHideGallery(Boolean hide) {
		gallery.hide(hide);
	}

	@Subscribe
	public void onJobDetailsEvent(JobDetailsEvent event) {
		if (event.type == JobDetailsEvent.SHOW_BROWSER) {
			String url = event.url;
			// LinkedIn's postings need the user's OAuth parameters.
			final String params = adapter.getJob(pager.getCurrentItem()).getAdditionalParams(this);
			if (params != null) {
				// A URL without a query gets '?' and then the parameters. One that already has a
				// query, such as '...?id=5', gets '&' and then the parameters.
				url += (url.indexOf('?') < 0 ? "?" : "&") + params;
			}
			browser.loadUrl(url);
			browser.setVisibility(View.VISIBLE);
		} else if (event.type == JobDetailsEvent.HIDE_BROWSER) {
			browser.setVisibility(View.GONE);
		}
	}

	/**
	 * The pages: one JobDetailsFragment per row of the list.
	 */
	static class Adapter extends FragmentStatePagerCursorAdapter {

		private final JobDetailsActivity activity;

		Adapter(JobDetailsActivity activity) {
			super(activity);
			this.activity = activity;
		}

		Job getJob(int position) {
			// This moves the adapter's shared cursor, so anything reading mCursor afterwards sees
			// this row. createFromCursor reads the row into a Job.
			mCursor.moveToPosition(position);
			return JobDao.createFromCursor(mCursor);
		}

		@Override
		public Fragment getItem(int position) {
			final Fragment frag = new JobDetailsFragment();
			final Bundle args = new Bundle();
			// The page gets the Job itself, serialized into its arguments. It then needs neither
			// the cursor nor its position later, and a page rebuilt from saved state keeps its
			// job.
			args.putSerializable("job", getJob(position));
			args.putInt("position", position);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// The pages' fragments are added (and resumed with the activity) here.
			super.finishUpdate(container);
			// Calling after super means the fragments of this update are in place, which
			// onPagesAdded needs before it posts to them.
			activity.onPagesAdded();
		}
	}
}
