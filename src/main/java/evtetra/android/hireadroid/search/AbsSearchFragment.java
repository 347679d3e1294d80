/*
 * Base list fragment for job results. Subclasses supply the adapter, the footer and the loader;
 * the cursor from loader LOAD_RECORDS is swapped into a SearchAdapter, or the EmptyWidget is
 * switched when it has no rows. While resumed the fragment is on the CacheManager bus, restarts
 * the loader on each Job.UpdateAction and posts a JobsLoadFinishedEvent after each load. Rows bind
 * through Holder; a click opens JobDetailsActivity with the adapter's filter, sort and row
 * position, and a long click opens SearchResultActivity for the job's stored search.
 */
package evtetra.android.hireadroid.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import evtetra.android.hireadroid.JobDetailsActivity;
import evtetra.android.hireadroid.JobrioConstants;
import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.SearchResultActivity;
import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.dao.SearchDao;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.ui.EmptyWidget;
import evtetra.android.hireadroid.utils.CacheManager;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.otto.Subscribe;

/**
 * Base list fragment showing job search results loaded from a cursor.
 */
public abstract class AbsSearchFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>, JobrioConstants {

	private static final String TAG = AbsSearchFragment.class.getSimpleName();

	/**
	 * Loader ids; onLoadFinished acts only on LOAD_RECORDS.
	 */
	protected static final int SEARCH_MORE = 1;
	protected static final int LOAD_RECORDS = 0;

	/**
	 * Set from initAdapter; onLoaderReset and onRecordsLoadFinished cast it to SearchAdapter, so
	 * subclasses must return one.
	 */
	protected BaseAdapter adapter;

	protected EmptyWidget empty;

	static public class SearchAdapter extends CursorAdapter {

		LayoutInflater		inflator;
		public final int			titleId;
		private final String		filter;
		private final String		sortBy;
		private final String[]	selectionArgs;

		public SearchAdapter(Context context, Cursor c, int titleId, String filter, String[] args, String sortBy) {
			// The third argument asks CursorAdapter to requery the cursor when its content
			// changes.
			super(context, c, true);
			inflator = LayoutInflater.from(context);
			this.titleId = titleId;
			this.filter = filter;
			this.selectionArgs = args;
			this.sortBy = sortBy;
		}

		@Override
		public void bindView(View view, final Context ctx, Cursor c) {
			Holder holder = (Holder) view.getTag();
			// A holder is made once per inflated view and kept in its tag; the click listener is
			// attached only then because it reads the position from the tag at click time.
			if (holder == null) {
				holder = new Holder(ctx, view);
				view.setTag(holder);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickItem(ctx, v);
					}
				});
			}
			holder.reset(c);
			// Set or cleared on every bind because views are recycled; otherwise a reused row
			// would keep the previous job's search.
			if (holder.job != null && holder.job.search != null) {
				final Search s = holder.job.search;
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return onLongClickItem(ctx, v, s);
					}
				});
			} else {
				view.setOnLongClickListener(null);
			}
		}

		/**
		 * Opens the results of the search the selected job belongs to
		 */
		protected boolean onLongClickItem(Context ctx, View v, Search s) {
			if (s == null) {
				return false;
			} else {
				// Looks the search up again by guid so the stored record is launched, not the copy
				// embedded in the job.
				Cursor c = ctx.getContentResolver().query(SearchDao.URI, SearchDao.PROJECTION, "guid=?", new String[] { s.guid }, null);
				if (c.moveToFirst()) {
					// Launch the activity for the given search
					Search search = SearchDao.createFromCursor(c);
					c.close();
					if (search == null)
						return false;
					Intent intent = new Intent(ctx, SearchResultActivity.class);
					intent.putExtra("SEARCH", search);
					ctx.startActivity(intent);
					EasyTracker.getTracker().sendEvent("ui_action", "job_search", search.keywords, 0L);

				} else {
					c.close();
				}
			}
			// Returns true even when no stored search matched, so the long press is still
			// consumed.
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Records the position after binding; onClickItem passes it to the details screen.
			View view = super.getView(position, convertView, parent);
			Holder h = (Holder) view.getTag();
			if (h != null) {
				h.position = position;
			}
			return view;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflator.inflate(R.layout.engine_list_item, parent, false);
		}

		/**
		 * User clicked on specific job
		 * 
		 * @param ctx
		 *            calling context
		 * @param v
		 */
		protected void onClickItem(Context ctx, View v) {
			Intent intent = new Intent(ctx, JobDetailsActivity.class);
			intent.putExtra("TITLE_ID", titleId);
			intent.putExtra("FILTER", filter);
			intent.putExtra("FILTER_ARGS", selectionArgs);
			intent.putExtra("SORT_BY", sortBy);
			Holder h = (Holder) v.getTag();
			// Falls back to 0 when the view carries no holder.
			intent.putExtra("position", h == null ? 0 : h.position);
			intent.putExtra("fragment_class", "Cursor");
			ctx.startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_result_list_fragment, container, false);
		empty = new EmptyWidget(view.findViewById(android.R.id.empty), getArguments(), getActivity());
		return view;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((SearchAdapter) adapter).swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
		switch (loader.getId()) {
		case LOAD_RECORDS:
			onRecordsLoadFinished(cur);
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the register in onResume, so onJobUpdate is delivered only while the
		// fragment is resumed.
		CacheManager.instanceOf(getActivity()).getBus().unregister(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CacheManager.instanceOf(getActivity()).getBus().register(this);
	}
	
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// empty adapter is set first, then replaced by the real one below
		setListAdapter(new BaseAdapter() {
			@Override
			public View getView(int arg0, View arg1, ViewGroup arg2) {
				return null;
			}

			@Override
			public long getItemId(int arg0) {
				return 0;
			}

			@Override
			public Object getItem(int arg0) {
				return null;
			}

			@Override
			public int getCount() {
				return 0;
			}
		});
		addFooter();
		adapter = initAdapter();
		setListAdapter(adapter);

	}

	@Subscribe
	public void onJobUpdate(Job.UpdateAction op) {
		getLoaderManager().restartLoader(LOAD_RECORDS, null, this);
	}

	protected void onRecordsLoadFinished(Cursor cur) {
		int recordCount = cur != null ? cur.getCount() : 0;
		// getInt gives 0 when the argument is absent.
		int position = getArguments().getInt("position");
		// Checked before posting, so no event goes out for a finishing activity.
		if (getActivity() == null || getActivity().isFinishing())
			return;
		CacheManager.instanceOf(getActivity()).getBus().post(new JobsLoadFinishedEvent(recordCount, position));
		// With zero rows the new cursor is not swapped in; the empty widget is switched to state 1
		// instead.
		if (recordCount > 0) {
			((SearchAdapter) adapter).swapCursor(cur);
		} else {
			Log.i(TAG, "No results returned");
			empty.switchTo(1);
		}
	}

	protected abstract void addFooter();

	public abstract int getTitleId();

	public abstract BaseAdapter initAdapter();

	/**
	 * Posted on the bus after each records load with the row count and the fragment's position
	 * argument.
	 */
	public static class JobsLoadFinishedEvent {
		public int	jobCount;
		public int	position;

		public JobsLoadFinishedEvent(int recordCount, int pos) {
			jobCount = recordCount;
			position = pos;
		}
	}

	protected static class Holder extends SearchItemHolder {

		public int position;

		public Holder(Context ctx, View view) {
			super(ctx, view);
		}

		@Override
		public void init(Context ctx, View view) {
			super.init(ctx, view);
			// Title and note are each cut to one ellipsized line.
			title.setMaxLines(1);
			title.setEllipsize(TextUtils.TruncateAt.END);
			note.setMaxLines(1);
			note.setEllipsize(TextUtils.TruncateAt.END);
		}

		/**
		 * Rebinds from the cursor's current row. A job with a note shows the note row and limits
		 * the snippet to 2 lines; without one the note row is hidden and the snippet gets 3.
		 */
		public void reset(Cursor c) {
			Job job = JobDao.createFromCursor(c);
			reset(job);
			int lines = 3;
			int vis = View.VISIBLE;
			if (TextUtils.isEmpty(job.note)) {
				lines = 3;
				vis = View.GONE;
			} else {
				lines = 2;
				vis = View.VISIBLE;
			}
			noteWrapper.setVisibility(vis);
			snippet.setMaxLines(lines);
			snippet.setEllipsize(TextUtils.TruncateAt.END);
		}
	}
}
