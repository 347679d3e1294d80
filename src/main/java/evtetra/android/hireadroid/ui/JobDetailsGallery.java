/*
 * Common base for the job gallery, hiding whether it is shown by a paging view or a list. The
 * factory picks the subclass from the view's type. Callers then drive either subclass through the
 * same calls: hide, swapCursor, setSelected and setSwipeEnabled.
 */
package evtetra.android.hireadroid.ui;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import evtetra.android.hireadroid.JobrioConstants;

public abstract class JobDetailsGallery<T> implements JobrioConstants {

  protected T gallery;
  protected FragmentActivity activity;

  @SuppressWarnings ("unchecked")
  public static JobDetailsGallery<?> instanceOf(final FragmentActivity activity, final View view) {
    final JobDetailsGallery gallery;

    if (ViewPager.class.isInstance(view)) {
      gallery = new JobDetailsViewPagerGallery(activity, (ControlledSwipeViewPager)view);
    } else if (ListView.class.isInstance(view)) {
      gallery = new JobDetailsListViewGallery(activity, (ListView)view);
    } else {
      throw new IllegalArgumentException("Don't know how to create gallery from " + view);
    }

    return gallery;
  }

  protected JobDetailsGallery(final FragmentActivity activity, final T view) {
    this.activity = activity;
    gallery = view;
  }

  public abstract void hide(boolean hide);
  public abstract void swapCursor(final Cursor c);
  public abstract void setSelected(final int position);

  public abstract void setSwipeEnabled(boolean enable);
}
