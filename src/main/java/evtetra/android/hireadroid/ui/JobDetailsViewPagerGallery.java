/*
 * Shows jobs from a cursor as pages of a ViewPager, each page being a JobGalleryFragment. The
 * fragment gets the row's Job and its position as arguments. Pages are narrow, so several show at
 * once. Selection sets the current page, and swiping is passed on to the ControlledSwipeViewPager.
 */
package evtetra.android.hireadroid.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.FragmentStatePagerCursorAdapter;
import android.view.View;

import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.job.JobGalleryFragment;

public class JobDetailsViewPagerGallery extends JobDetailsGallery<ViewPager> {

  private final Adapter adapter;

  public JobDetailsViewPagerGallery(final FragmentActivity activity, final ViewPager view) {
    super(activity, view);
    adapter = new Adapter(activity);
    gallery.setAdapter(adapter);
    // Sets a 12-pixel gap between adjacent pages.
    gallery.setPageMargin(12);
  }

  @Override
  public void hide(final boolean hide) {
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
    if (adapter != null && adapter.getCount() > position) {
      gallery.setCurrentItem(position);
    }
  }

  @Override
  public void setSwipeEnabled(final boolean enable) {
    ((ControlledSwipeViewPager) gallery).setSwipeEnabled(enable);
  }

  public static class Adapter extends FragmentStatePagerCursorAdapter {

    public Adapter(final FragmentActivity c) {
      super(c);
    }

    @Override
    public float getPageWidth(final int position) {
        // Each page takes 0.32 of the pager's width, so about three pages are visible at once.
        return 0.32f;
    }

    @Override
    public Fragment getItem(final int position) {
      final Fragment frag;
      // A position outside the cursor, or no cursor at all, yields a null fragment.
      if (mCursor != null && mCursor.getCount() > position) {
        // This moves the adapter's shared cursor, so the Job must be read straight after the move.
        mCursor.moveToPosition(position);
        final Job job = JobDao.createFromCursor(mCursor);
        frag = new JobGalleryFragment();
        final Bundle args = new Bundle();
        args.putSerializable("job", job);
        args.putInt("position", position);
        frag.setArguments(args);
      } else {
        frag = null;
      }
      return frag;
    }
  }
}
