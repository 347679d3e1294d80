/*
 * Collects the "title" column of every row in a list fragment's cursor, so tests can compare what
 * a list holds; no adapter, no cursor or a closed cursor gives an empty list.
 */
package evtetra.android.hireadroid;

import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The job titles that a list of the app shows, in list order.
 */
public final class Rows {

    private Rows() {
    }

    public static List<String> titles(ListFragment list) {
        List<String> titles = new ArrayList<String>();
        CursorAdapter adapter = (CursorAdapter) list.getListAdapter();
        Cursor c = adapter == null ? null : adapter.getCursor();
        if (c != null && !c.isClosed()) {
            // The loop starts at moveToFirst, so wherever the cursor was left does not matter; an
            // empty cursor is after its last row at once.
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndex("title")));
            }
        }
        return titles;
    }
}
