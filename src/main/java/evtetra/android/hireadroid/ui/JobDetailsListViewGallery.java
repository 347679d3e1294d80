/*
 * Shows jobs from a cursor as rows of a ListView. Each row is bound into a
 * JobGalleryFragment.Holder from a Job built from the current cursor row. A click posts the row
 * position on the bus from CacheManager, and selection scrolls the list. Swiping has no meaning
 * here, so that call does nothing.
 */
package evtetra.android.hireadroid.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.job.JobGalleryFragment;
import evtetra.android.hireadroid.utils.CacheManager;

public class JobDetailsListViewGallery extends JobDetailsGallery<ListView> {

  private final Adapter adapter;

  public JobDetailsListViewGallery(final FragmentActivity activity, final ListView view) {
    super(activity, view);
    adapter = new Adapter(activity, null);
    gallery.setAdapter(adapter);
    // The click is posted only while the activity is alive and not finishing, so no event leaves a
    // closing screen.
    gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (activity != null && !activity.isFinishing()) {
          CacheManager.instanceOf(activity).getBus().post(position);
        }
      }
    });
  }

  @Override
  public void hide(final boolean hide) {
    // Visibility is written only when it would change, so repeated calls leave the view untouched.
    if (hide && gallery.getVisibility() == View.VISIBLE) {
      gallery.setVisibility(View.GONE);
    } else if (!hide && gallery.getVisibility() != View.VISIBLE) {
      gallery.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void swapCursor(final Cursor c) {
    adapter.swapCursor(c);
  }

  @Override
  public void setSelected(final int position) {
    // A position at or beyond the adapter's count is ignored.
    if (adapter != null && adapter.getCount() > position) {
      gallery.setSelection(position);
    }
  }

  @Override
  public void setSwipeEnabled(final boolean enable) {
    // no op, listview isn't swipeable
  }


  public static class Adapter extends CursorAdapter {

    private final LayoutInflater inflator;

    @SuppressWarnings ("deprecation")
    public Adapter(final Context context, final Cursor cursor) {
      // The boolean passed here turns on the adapter's automatic requery, which needs this
      // deprecated constructor.
      super(context, cursor, true);
      inflator = LayoutInflater.from(context);
    }

    @Override
    public void bindView(final View view, final Context ctx, final Cursor c) {
      // A recycled row may already carry its Holder as a tag. Otherwise a new Holder is built for
      // the view.
      JobGalleryFragment.Holder h = (JobGalleryFragment.Holder) view.getTag();
      if (h == null) {
        h = new JobGalleryFragment.Holder(ctx, view);
      }
      // CursorAdapter has already moved the cursor to this row, so the Job is read from the
      // current position.
      final Job job = JobDao.createFromCursor(c);
      h.reset(job);
    }

    @Override
    public View newView(final Context ctx, final Cursor c, final ViewGroup parent) {
      return inflator.inflate(R.layout.job_gallery_item, parent, false);
    }
  }
}
