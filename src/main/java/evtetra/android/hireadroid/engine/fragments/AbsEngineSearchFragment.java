/*
 * Lists one engine's results for a search and fetches them a page at a time. runSearch asks the
 * engine for search.page. onSearchSuccesful stores the jobs through the content resolver and
 * restarts the loader, whose query picks this engine's rows for the search's guid in sortIdx
 * order. loading, pageDone, more and scrolledTotal decide when nextPage may run, whether from the
 * footer or from scrolling to the end, and onSortChanged resets them all. A failed page stays
 * current, so the footer's retry runs it again.
 */
package evtetra.android.hireadroid.engine.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.engine.SearchEngine;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.net.HttpManager;
import evtetra.android.hireadroid.search.AbsSearchFragment;
import evtetra.android.hireadroid.search.SearchCallback;
import evtetra.android.hireadroid.ui.EndlessFooterView;
import evtetra.android.hireadroid.utils.Utils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * One engine's tab of SearchResultActivity: runs the search on the engine page by page, stores
 * each page's jobs and lists this engine's rows for the search. The next page loads at the end of
 * the list or from the footer; the options menu sorts by date or relevance.
 */
public abstract class AbsEngineSearchFragment extends AbsSearchFragment implements SearchCallback,
		AbsListView.OnScrollListener {

	/**
	 * Rows are matched by engine tag and the search's guid; filterArgs fills the two placeholders
	 * in that order.
	 */
	private static final String FILTER = "engine=? AND searchGuid=?";
	private static final String SORT = "sortIdx ASC";

	protected SearchEngine engine;
	private Search search;
	private EndlessFooterView footer;
	/** a request is running */
	private boolean loading;
	/** search.page has come back */
	private boolean pageDone;
	/** the engine has pages after search.page */
	private boolean more = true;
	/** list size when the end of the list last asked for a page */
	private int scrolledTotal;

	private final View.OnClickListener onFooterAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			nextPage();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		engine = SearchEngine.instanceOf(getActivity(), args.getString("ENGINE_TAG"));
		search = (Search) args.getSerializable("SEARCH");
		// Paging restarts at the engine's first page, whatever page the search argument held.
		search.page = engine.getPageStartId();
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		getListView().setOnScrollListener(this);
		getLoaderManager().initLoader(LOAD_RECORDS, null, this);
		// a page cut off with the last view runs again
		if (pageDone) {
			showMore();
		} else {
			runSearch(search);
		}
	}

	@Override
	public void onDestroyView() {
		if (loading) {
			// The request is cancelled along with the view. loading is cleared so the page can run
			// again when a new view is made.
			HttpManager.instanceOf(getActivity()).onRequestCancel(search);
			loading = false;
		}
		super.onDestroyView();
	}

	/**
	 * Runs the page params[0].page on the engine.
	 */
	protected void runSearch(Search... params) {
		loading = true;
		// Index 0 of the empty view shows while loading; onSearchFailed switches to index 1 for
		// its error.
		empty.switchTo(0);
		footer.show(getString(R.string.lbl_loading), true);
		try {
			// A bad URL fails here, synchronously, and is handled the same way as a failed
			// response.
			engine.runSearch(params[0], this);
		} catch (MalformedURLException e) {
			onSearchFailed(e);
		}
	}

	public Search getCurrentSearch() {
		return search;
	}

	/**
	 * Runs the page after the one done, or again the one that failed.
	 */
	private void nextPage() {
		// Read as loading || (pageDone && !more): nothing runs while a request is out, or after
		// the last page.
		if (loading || pageDone && !more)
			return;
		// Only a completed page advances. After a failure pageDone is false, and the same page
		// runs again.
		if (pageDone) {
			search.page++;
			pageDone = false;
		}
		runSearch(search);
	}

	@Override
	public void onSearchSuccesful(ArrayList<Job> jobs) {
		loading = false;
		// loading is cleared first, so a detached fragment is not left blocked; nothing else
		// changes without an activity.
		if (getActivity() == null)
			return;
		pageDone = true;
		// An empty page always ends paging, whatever the totals say.
		more = !jobs.isEmpty() && hasMorePages(jobs.size());
		if (!jobs.isEmpty()) {
			ContentValues[] values = new ContentValues[jobs.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = jobs.get(i).toContentValues();
			}
			getActivity().getContentResolver().bulkInsert(JobDao.URI, values);
		}
		// Restarting makes the loader query again, so the list picks up the rows just inserted.
		getLoaderManager().restartLoader(LOAD_RECORDS, null, this);
		showMore();
	}

	/**
	 * Whether pages follow search.page: by the page count or total the parser read, else by a
	 * full page.
	 */
	private boolean hasMorePages(int count) {
		// E.g. LinkedIn starts at 1. On page 3, done is 3; with total 70 and 20 per page, 60 < 70,
		// so more pages follow.
		int done = search.page - engine.getPageStartId() + 1;
		if (search.pages > 0)
			return done < search.pages;
		if (search.total > 0)
			return done * engine.getMaxItems() < search.total;
		// With no counts from the parser, a full page means there may be more, e.g. 25 of 25 on
		// Monster; a short page ends paging.
		return count >= engine.getMaxItems();
	}

	private void showMore() {
		if (more) {
			footer.setAction(R.string.lbl_results_more, R.drawable.ic_action_more, onFooterAction);
		} else {
			footer.hide();
		}
	}

	@Override
	public void onSearchFailed(Throwable error) {
		loading = false;
		if (getActivity() == null)
			return;
		String msg = Utils.formatError(error).trim();
		// tapping the footer runs the page again
		footer.setAction(R.string.lbl_results_retry, R.drawable.ic_action_more, onFooterAction);
		footer.message.setText(getString(R.string.lbl_results_error, msg));
		// The full-screen error shows only when nothing is listed; with rows present, the footer
		// alone carries it.
		if (adapter.isEmpty()) {
			empty.setMessage(R.string.lbl_results_error, R.string.lbl_results_error_txt2,
					android.R.drawable.ic_dialog_alert, msg);
			empty.switchTo(1);
		}
	}

	@Override
	protected void onRecordsLoadFinished(Cursor cur) {
		if (cur == null || cur.getCount() == 0) {
			// until a page has come back an empty list shows the loading view
			if (loading || !pageDone)
				return;
			empty.setMessage(R.string.lbl_results_none_txt1, R.string.lbl_results_none_txt2, R.drawable.ic_info_dark);
		}
		super.onRecordsLoadFinished(cur);
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
		// once per list size, so a page asked for is not asked again before its rows show
		if (pageDone && !adapter.isEmpty() && first + visible >= total && total > scrolledTotal) {
			scrolledTotal = total;
			nextPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void addFooter() {
		footer = (EndlessFooterView) LayoutInflater.from(getActivity()).inflate(R.layout.endless_footer,
				getListView(), false);
		// Added as not selectable; the footer's own action handles taps.
		getListView().addFooterView(footer, null, false);
	}

	@Override
	public int getTitleId() {
		return engine.title;
	}

	@Override
	public BaseAdapter initAdapter() {
		// SearchAdapter gets the same selection, arguments and order as the loader. The details
		// screen it opens therefore reloads these rows in this order, and positions match.
		return new SearchAdapter(getActivity(), null, engine.title, FILTER, filterArgs(), SORT);
	}

	private String[] filterArgs() {
		return new String[] { engine.getType(), search.getGuid() };
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return id == LOAD_RECORDS ? new CursorLoader(getActivity(), JobDao.URI, JobDao.PROJECTION, FILTER, filterArgs(), SORT)
				: super.onCreateLoader(id, args);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.engine_sort_menu, menu);
		// The checked item follows the stored order each time the menu is built.
		menu.findItem(engine.getSortBy() == 0 ? R.id.menu_sort_date : R.id.menu_sort_relevance).setChecked(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int sortBy;
		if (item.getItemId() == R.id.menu_sort_date) {
			sortBy = 0;
		} else if (item.getItemId() == R.id.menu_sort_relevance) {
			sortBy = 1;
		} else {
			return super.onOptionsItemSelected(item);
		}
		item.setChecked(true);
		// Picking the current order again only re-checks it; no request or delete runs.
		if (sortBy != engine.getSortBy()) {
			onSortChanged(sortBy);
		}
		return true;
	}

	/**
	 * Drops this engine's rows for the search and runs it again from the first page.
	 */
	private void onSortChanged(int sortBy) {
		// Stored first, because initUrl reads getSortBy when runSearch builds the new URL.
		engine.setSortBy(sortBy);
		// The running request is cancelled, so its rows in the old order do not arrive.
		HttpManager.instanceOf(getActivity()).onRequestCancel(search);
		// Deletes only this engine's rows for this search; other engines' rows stay.
		getActivity().getContentResolver().delete(JobDao.URI, FILTER, filterArgs());
		search.page = engine.getPageStartId();
		// Counts from the parser are cleared, so hasMorePages judges the new order afresh.
		search.total = 0;
		search.pages = 0;
		pageDone = false;
		more = true;
		scrolledTotal = 0;
		runSearch(search);
	}
}
