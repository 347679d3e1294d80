/*
 * Shows job rows from JobDao.URI, filtered and sorted by the "FILTER" and "SORT_BY" fragment
 * arguments with no selection args. The loader is started only after the base class has set the
 * adapter. For the recently viewed title no options menu is shown; for the new-jobs title Share is
 * hidden and Mark read shown, otherwise the reverse. Mark read sets notified=1 on every unnotified
 * row in the background, and NotificationService only lists rows with notified=0.
 */
package evtetra.android.hireadroid.search;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.engine.model.Job;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

/**
 * Search results fragment backed by job records stored in the content provider.
 */
public class CursorSearchFragment extends AbsSearchFragment {

	protected static final String TAG = CursorSearchFragment.class.getSimpleName();

	private MenuItem	menuShare;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(getTitleId() != R.string.title_recently_viewed);
	}

	@Override
	public void onViewCreated(View view, Bundle args) {
		super.onViewCreated(view, args);
		// restartLoader rather than initLoader, so each new view runs a fresh query with the
		// current arguments.
		getLoaderManager().restartLoader(LOAD_RECORDS, getArguments(), this);
	}
	
	@Override
	public int getTitleId() {
		Bundle args = getArguments();
		return args.getInt("TITLE_ID");
	}

	@Override
	protected void addFooter() {
		// no footer for local content results
	}

	@Override
	public BaseAdapter initAdapter() {
		Bundle args = getArguments();
		int titleId = args.getInt("TITLE_ID");
		String filter = args.getString("FILTER");
		String sortBy = args.getString("SORT_BY");
		// Starts with no cursor; onRecordsLoadFinished swaps in the loaded one.
		return new SearchAdapter(getActivity(), null, titleId, filter, null, sortBy);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_fragment_menu, menu);
		menuShare = menu.findItem(R.id.menuShare);
		if (getTitleId() == R.string.title_new) {
			menuShare.setVisible(false);
		} else {
			menu.findItem(R.id.menuMarkRead).setVisible(false);
		}
		if (adapter == null)
			return;
		Cursor c = ((SearchAdapter) adapter).getCursor();
		// The share text is built only when the adapter holds an open cursor with at least one
		// row.
		if (c == null || c.isClosed() || !c.moveToFirst())
			return;
		if (menuShare == null)
			return;
		ShareActionProvider shareAction = (ShareActionProvider) menuShare.getActionProvider();
		Intent shareIntent = createShareIntent();
		StringBuilder sb = new StringBuilder();
		// do-while because moveToFirst already placed the cursor on a row; each job's text is
		// followed by a blank line.
		do {
			Job job = JobDao.createFromCursor(c);
			sb.append(job.toText(true)).append("\n\n");
		} while (c.moveToNext());
		shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		shareAction.setShareIntent(shareIntent);
	}

	private Intent createShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "jobboard.example Jobs");
		return shareIntent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.menuMarkRead) {
			onMarkAllAsRead();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void onMarkAllAsRead() {
		final Activity a = getActivity();
		if (a == null || a.isFinishing())
			return;
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				// Marks the rows read and stamps lastReadOn with the current time in milliseconds.
				ContentValues vals = new ContentValues();
				vals.put("notified", 1);
				vals.put("lastReadOn", new Date().getTime());
				try {
					a.getContentResolver().update(JobDao.URI, vals, "notified=0", null);
				} catch (Exception e) {
					Log.e(TAG, "Failed to mark as notified", e);
				}
				return null;
			}
		}.execute();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Filter and sort come from the bundle passed to restartLoader; any other id goes to the
		// base method, which returns null.
		return id == LOAD_RECORDS ? new CursorLoader(getActivity(), JobDao.URI, JobDao.PROJECTION, args.getString("FILTER"), null, args.getString("SORT_BY"))
				: super.onCreateLoader(id, args);
	}
}
