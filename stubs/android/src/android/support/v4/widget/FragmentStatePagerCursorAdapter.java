// Stand-in for android.support.v4.widget.FragmentStatePagerCursorAdapter, an outside class that no registry serves.
package android.support.v4.widget;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * A FragmentStatePagerAdapter over a Cursor: one page per row; subclasses make each page's
 * fragment in getItem.
 */
public abstract class FragmentStatePagerCursorAdapter extends FragmentStatePagerAdapter {

    protected Cursor mCursor;

    public FragmentStatePagerCursorAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
    }

    /**
     * Replaces the cursor and refreshes the pages; the old cursor is returned, not closed.
     */
    public Cursor swapCursor(Cursor c) {
        Cursor old = mCursor;
        mCursor = c;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }
}
