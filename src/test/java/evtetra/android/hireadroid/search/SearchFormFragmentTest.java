/*
 * Robolectric tests drive the search screen's form and read back the Search object it passes to
 * the next activity. Each test builds a fresh SearchActivity only after emptying the Geocoding
 * shadow's static lists. It then fills the fields and submits through the keyboard's search action
 * or the submit menu item. submitted() takes the Search from the started intent's "SEARCH" extra.
 * The Geocoding shadow is registered for the whole class through @Config. It answers name and
 * point lookups from lists the test fills and logs each name asked, so a test can check both the
 * result and which lookups the form made.
 */
package evtetra.android.hireadroid.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.SearchActivity;
import evtetra.android.hireadroid.Waits;
import evtetra.android.hireadroid.model.Search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The search form's location rules and its fields' icons and suggestions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchFormFragmentTest.Geocoding.class)
public class SearchFormFragmentTest {

    private SearchActivity activity;
    private MultiAutoCompleteTextView keywords;
    private EditText address;

    @Before
    public void open() {
        // The shadow's lists are static and outlive each test, so they are emptied before this
        // test's activity can reach a Geocoder.
        Geocoding.reset();
        // Window focus is reported because an AutoCompleteTextView only shows its drop-down when
        // both the field and its window have focus; the keyword suggestion test depends on this.
        activity = Robolectric.buildActivity(SearchActivity.class).setup().windowFocusChanged(true).get();
        // Drops any activity started while opening, so the first start that submitted() sees is
        // the one a submit makes.
        shadowOf(activity).clearNextStartedActivities();
        keywords = (MultiAutoCompleteTextView) activity.findViewById(R.id.search_edit);
        address = (EditText) activity.findViewById(R.id.location);
    }

    @Test
    public void emptyAddressSearchesWithNoLocationNorRadius() {
        ((Spinner) activity.findViewById(R.id.radius)).setSelection(6);
        keywords.setText("java");
        // The keyboard's search action on the address field submits just as the menu item does.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Search s = submitted();
        assertEquals("java", s.keywords);
        assertEquals("", s.location.toString());
        // The spinner was moved to position 6, which gives 75 once an address is typed, yet an
        // empty location keeps a radius of 20.
        assertEquals(20, s.location.radius);
        assertTrue(Geocoding.asked.isEmpty());
    }

    @Test
    public void typedTextIsGeocodedWithTheCountryOrKeptAsTyped() {
        // The name lookup finds Boston without a zip; the zip 02108 can only come from the point
        // lookup, so the form must look the match's coordinates up again.
        Geocoding.byName.add(address(Locale.US, "Boston", "MA", null));
        Geocoding.byPoint.add(address(Locale.US, "Boston", "MA", "02108"));
        ((Spinner) activity.findViewById(R.id.radius)).setSelection(6);
        address.setText("boston");
        shadowOf(activity).clickMenuItem(R.id.menu_submit);
        Search s = submitted();
        // One name lookup whose single string is the typed text, a comma and the country code; two
        // separate entries would print as "[boston, US]" with a space.
        assertEquals("[boston,US]", Geocoding.asked.toString());
        // The stored address is built from the match's town and state, not from the typed text.
        assertEquals("Boston,MA", s.location.address);
        assertEquals("02108", s.location.postal);
        assertEquals(75, s.location.radius);

        // a match with a state but no town nor zip, and no match for its point
        Geocoding.reset();
        Geocoding.byName.add(address(Locale.US, null, "MA", null));
        address.setText("massachusetts");
        shadowOf(activity).clickMenuItem(R.id.menu_submit);
        // With only a state matched, the address is the state alone, with no empty town or leading
        // comma.
        assertEquals("MA", submitted().location.address);

        // With no match at all, the typed text is kept unchanged, no postal code is set and the
        // country stays US.
        Geocoding.byName.clear();
        address.setText("Springfield");
        shadowOf(activity).clickMenuItem(R.id.menu_submit);
        s = submitted();
        assertEquals("Springfield", s.location.address);
        assertEquals("", s.location.postal);
        assertEquals(Country.US, s.location.country);
        assertEquals(75, s.location.radius);
    }

    @Test
    public void addressIconDetectsTheLocationWhichSearchesAsItIs() {
        // With no last known location, the touch first shows the detecting hint and then, once
        // detection fails, the hint asking for a manual location.
        touchIcon(address);
        assertEquals(activity.getString(R.string.msg_detecting_location), address.getHint().toString());
        Waits.until("error hint", () -> activity.getString(R.string.err_set_location_manually).equals(address.getHint().toString()));

        // A GPS fix set as the last known location lets the second touch succeed, and the point
        // lookup then returns Boston with its zip.
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.36);
        fix.setLongitude(-71.06);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Geocoding.byPoint.add(address(Locale.US, "Boston", "MA", "02108"));
        touchIcon(address);
        // In the US the field shows the zip, while the submitted address is still town and state.
        Waits.until("zip shown", () -> "02108".equals(address.getText().toString()));
        shadowOf(activity).clickMenuItem(R.id.menu_submit);
        assertEquals("Boston,MA", submitted().location.address);

        // outside the US the address is shown, not the postal code
        SearchFormFragment form = (SearchFormFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_form);
        // Calls the detection callback directly with a UK result, skipping both location and
        // geocoding.
        form.onAddressDetected(address(Locale.UK, "London", "England", "EC1A"));
        assertEquals("London,England", address.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_submit);
        assertEquals("EC1A", submitted().location.postal);
        // No name lookup was made anywhere in this test, so text that came from detection is
        // submitted without being geocoded by name.
        assertTrue(Geocoding.asked.isEmpty());
    }

    @Test
    public void keywordIconClearsAndWordsComeAfterASpace() {
        // a shown window, as the user's, lets the drop-down open
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
                ClassParameter.from(boolean.class, true));
        // The field needs focus as well as window focus for its suggestions to appear.
        keywords.requestFocus();
        keywords.append("java");
        // Gives filtering time to run, so the false check below is not passing merely because
        // nothing has happened yet.
        Waits.settle(200);
        assertFalse(keywords.isPopupShowing());
        keywords.append(" ");
        // The trailing space starts a new word, and suggestions open for it.
        Waits.until("suggestions", () -> keywords.isPopupShowing());
        keywords.append("t");
        // Typing "t" leaves no matching suggestion, and the drop-down closes.
        Waits.until("no suggestions", () -> !keywords.isPopupShowing());

        touchIcon(keywords);
        assertEquals("", keywords.getText().toString());
    }

    private Search submitted() {
        // Waits until an activity start has been recorded, since a submit may finish after the
        // click returns. getNextStartedActivity then removes that start, so the next call only
        // sees a later one.
        Waits.until("search results opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return (Search) shadowOf(activity).getNextStartedActivity().getSerializableExtra("SEARCH");
    }

    /** A finger on the field's right-hand icon. */
    private static void touchIcon(TextView field) {
        // Index 2 of getCompoundDrawables is the right-hand drawable; a field with none there
        // throws NullPointerException.
        Rect icon = field.getCompoundDrawables()[2].getBounds();
        // Horizontal centre of the icon, e.g. a width of 400, right padding of 10 and an icon 24
        // wide give 400 - 10 - 12 = 378.
        float x = field.getWidth() - field.getPaddingRight() - icon.width() / 2f;
        float y = field.getPaddingTop() + icon.height() / 2f;
        // Only ACTION_DOWN is sent, so the fields are expected to act on the touch-down alone.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private static Address address(Locale locale, String city, String state, String postal) {
        Address a = new Address(locale);
        // The country code comes from the locale, e.g. Locale.UK gives "GB"; every result sits at
        // the same point.
        a.setCountryCode(locale.getCountry());
        a.setLocality(city);
        a.setAdminArea(state);
        a.setPostalCode(postal);
        a.setLatitude(42.36);
        a.setLongitude(-71.06);
        return a;
    }

    /**
     * Geocoder answering from lists the test fills (Robolectric's own keeps its answers per
     * instance, out of reach of the Geocoder the app makes).
     */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * Returned by every name lookup, whatever the name.
         */
        public static final List<Address> byName = new ArrayList<Address>();
        /**
         * Returned by every point lookup, whatever the coordinates.
         */
        public static final List<Address> byPoint = new ArrayList<Address>();
        /**
         * Each name passed to a name lookup, in call order.
         */
        public static final List<String> asked = new ArrayList<String>();

        /**
         * Must run before each test, because these lists are static and shared by every Geocoder
         * the app creates.
         */
        public static void reset() {
            byName.clear();
            byPoint.clear();
            asked.clear();
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            asked.add(name);
            // A copy is returned, so the app cannot change the test's list; max is ignored and
            // every entry comes back.
            return new ArrayList<Address>(byName);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The coordinates and max are ignored; this returns a copy of byPoint as it stands.
            return new ArrayList<Address>(byPoint);
        }
    }
}
