/*
 * Runs the search screen through one session: saved searches are written straight into the
 * provider, then the test checks the list and form they fill, a country change, a typed search
 * resolved through the geocoding shadow, and the notify, remove and click actions on list rows.
 * The private helpers write and read search rows through the content resolver and read views and
 * started intents. Since started takes the next started intent off the queue, each launched result
 * screen is checked in the order the activity started it.
 */
package evtetra.android.hireadroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.dao.SearchDao;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.search.SearchFormFragmentTest;
import evtetra.android.hireadroid.ui.CountryListSpinner;
import evtetra.android.hireadroid.utils.CacheManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The search screen and its saved searches, tried as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchFormFragmentTest.Geocoding.class)
public class SearchActivityTest {

    /**
     * Shared by save and column for provider access, and by the broadcast check, which reads the
     * intents this application sent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedAndTypedSearches() {
        long now = System.currentTimeMillis();
        // One search run 2 days ago and 3 times, one run an hour ago once; the rows at positions 0
        // and 1 show that the most recent run is listed first.
        save("android", "Boston,MA", Country.US, 50, 3, now - 2 * 24 * 3600000L);
        save("java", "London", Country.GB, 10, 1, now - 3600000L);
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.list);
        // The list is filled after setup returns, so the test pumps the looper until both rows are
        // there.
        Waits.until("saved searches listed", () -> list.getChildCount() == 2);

        assertRow(list.getChildAt(0), "java", "London [10 ml]", Country.GB, "1 hour ago [1 time]");
        assertRow(list.getChildAt(1), "android", "Boston,MA [50 ml]", Country.US, "2 days ago [3 times]");
        // The form starts out filled from the first row, the most recent search.
        assertForm(a, "java", "London", 10);

        // a touch, then a country chosen in the action bar's spinner
        CountryListSpinner countries = find(a.getWindow().getDecorView(), CountryListSpinner.class);
        countries.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        countries.setSelection(Country.getPosition("DE"));
        Waits.until("country stored", () -> "DE".equals(CacheManager.instanceOf(a).getString("COUNTRY")));
        // After the country change the keywords stay, the address is cleared and the radius is
        // back at 25.
        assertForm(a, "java", "", 25);

        // A long click on a row fills the form from that row's search without leaving the screen.
        list.getChildAt(1).performLongClick();
        assertForm(a, "android", "Boston,MA", 50);

        SearchFormFragmentTest.Geocoding.reset();
        // The shadow is emptied, then given one address to answer a lookup by name. The sent
        // search carries "Berlin", postal "10115" and DE, which the typed "berlin" does not hold,
        // so the location comes from this answer.
        SearchFormFragmentTest.Geocoding.byName.add(berlin());
        ((TextView) a.findViewById(R.id.search_edit)).setText("kotlin");
        TextView address = (TextView) a.findViewById(R.id.location);
        address.setText("berlin");
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Peek waits without taking the intent, so started can still read it.
        Waits.until("typed search sent", () -> shadowOf(a).peekNextStartedActivity() != null);
        Search typed = started(a);
        assertEquals("kotlin", typed.keywords);
        assertEquals("Berlin", typed.location.address);
        assertEquals("10115", typed.location.postal);
        assertEquals(Country.DE, typed.location.country);

        // Row 1 is the "android" search; ticking its box stores notify=1 and sends the broadcast
        // checked next, the first one in this test.
        list.getChildAt(1).findViewById(R.id.checkNotify).performClick();
        assertEquals(1, column("android", "notify"));
        assertEquals("evtetra.android.hireadroid.onstartup", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Remove hides the row rather than deleting it: hide becomes 1 and the "android" search
        // moves up to position 0.
        list.getChildAt(0).findViewById(R.id.remove).performClick();
        Waits.until("removed search gone", () -> list.getChildCount() == 1);
        assertEquals(1, column("java", "hide"));
        assertEquals("android", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        // A plain click starts the result screen for that row's search.
        list.getChildAt(0).performClick();
        assertEquals("android", started(a).keywords);
    }

    /**
     * last_exec is put after toContentValues so it overrides whatever that method wrote, which
     * fixes the age shown in the row ("1 hour ago", "2 days ago").
     */
    private void save(String keywords, String address, Country country, int radius, int execs, long lastExec) {
        Location l = new Location(country);
        l.address = address;
        l.radius = radius;
        Search s = new Search(keywords, l);
        s.numExecs = execs;
        ContentValues v = s.toContentValues();
        v.put("last_exec", lastExec);
        app.getContentResolver().insert(SearchDao.URI, v);
    }

    /**
     * Reads one int column of the row whose keywords match; the test only asks for keywords it has
     * saved.
     */
    private int column(String keywords, String column) {
        Cursor c = app.getContentResolver().query(SearchDao.URI, new String[] {column}, "keywords=?", new String[] {keywords}, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private static void assertRow(View row, String keywords, String location, Country flag, String details) {
        assertEquals(keywords, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(location, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // The flag is checked by the resource id its drawable was made from, compared with the
        // country's icon.
        assertEquals(flag.icon, shadowOf(((ImageView) row.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
        assertEquals(details, ((TextView) row.findViewById(R.id.details)).getText().toString());
    }

    private static void assertForm(SearchActivity a, String keywords, String address, int radius) {
        assertEquals(keywords, ((TextView) a.findViewById(R.id.search_edit)).getText().toString());
        assertEquals(address, ((TextView) a.findViewById(R.id.location)).getText().toString());
        // getSelectedItem is an Object, so this only passes when the spinner's items are Integers
        // equal to the boxed radius.
        assertEquals(radius, ((Spinner) a.findViewById(R.id.radius)).getSelectedItem());
    }

    private static Search started(SearchActivity a) {
        // getNextStartedActivity removes the intent it returns, so a second call yields the
        // following launch.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
        return (Search) next.getSerializableExtra("SEARCH");
    }

    private static Address berlin() {
        Address b = new Address(Locale.GERMANY);
        b.setCountryCode("DE");
        b.setLocality("Berlin");
        b.setPostalCode("10115");
        b.setLatitude(52.53);
        b.setLongitude(13.38);
        return b;
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match in child order, or null when none matches.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
