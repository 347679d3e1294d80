/*
 * Builds and submits the job search form: a keyword box that suggests query operators, a location
 * box that can detect the device's address, and a radius spinner. The keyboard search key or the
 * submit menu item calls verifyLocationAndSubmit, which either uses the stored location or
 * geocodes the typed text in the background, then posts a Search on the CacheManager bus. The
 * fragment listens on that same bus only while resumed, and its handlers update the shared
 * location field from a past search, a detected address, a location error or a country change.
 * Submission reads that field, so the handlers decide what location a later search carries.
 */
package evtetra.android.hireadroid.search;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.JobrioConstants;
import evtetra.android.hireadroid.JobrioException;
import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.SearchActivity;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.ui.DrawableOnTouchListener;
import evtetra.android.hireadroid.utils.CacheManager;
import evtetra.android.hireadroid.utils.GetLocationTask;
import evtetra.android.hireadroid.utils.Utils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchFormFragment extends SherlockFragment implements JobrioConstants {

    protected static final String TAG = SearchFormFragment.class.getSimpleName();
    /**
     * Picks which spinner class the radius view is cast to (IcsSpinner before Honeycomb, Spinner
     * after) and whether suggestion rows get black text.
     */
    private static final boolean IS_LEGACY = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    /**
     * models
     */
    private Location location;
    /**
     * Radius values from R.array.radius, sorted ascending; this list backs the radius spinner, so
     * spinner indices refer to the sorted order.
     */
    private List<Integer> radItems;

    /**
     * views
     */
    private MultiAutoCompleteTextView search;
    protected EditText address;
    protected View radius;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        location = new Location();
        radItems = new ArrayList<Integer>();

        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Sherlock);
        View view = inflater.cloneInContext(themeWrapper).inflate(R.layout.search_form_fragment, container, false);
        for (int item : getResources().getIntArray(R.array.radius)) {
            radItems.add(item);
        }
        Collections.sort(radItems);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SherlockFragmentActivity activity = (SherlockFragmentActivity) getActivity();

        search = (MultiAutoCompleteTextView) view.findViewById(R.id.search_edit);
        // With a threshold of 1, a one-character token such as a lone space is enough to start
        // filtering.
        search.setAdapter(new Adapter(activity.getSupportActionBar().getThemedContext()));
        search.setThreshold(1);
        search.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            public int findTokenStart(CharSequence text, int cursor) {
                // A token starts at the space just before the cursor, otherwise at 0. Typing "java
                // " puts the cursor at 5 and the character at 4 is a space, so the token is " ",
                // which the adapter's filter accepts. Picking " AND " then replaces that space,
                // giving "java AND ".
                return cursor != 0 && text != null && text.length() >= 2 && text.charAt(cursor - 1) == ' ' ? cursor - 1 : 0;
            }

            public int findTokenEnd(CharSequence text, int cursor) {
                return 0;
            }

            public CharSequence terminateToken(CharSequence text) {
                // The chosen word is inserted exactly as listed, with no separator appended.
                return text;
            }
        });
        search.setOnTouchListener(new DrawableOnTouchListener(2) {
            @Override
            public boolean onDrawableTouch(MotionEvent event) {
                // Touching the field's drawable clears the whole query, and returning true
                // consumes that touch.
                search.setText("");
                return true;
            }
        });
        search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Editable text = search.getText();
                int end = text.length();
                // After inserting " title:()" or " company:()" the text ends with ')', so the
                // cursor moves between the parentheses. For "java title:()", end is 13 and the
                // selection becomes 12.
                if (end > 3 && text.charAt(end - 1) == ')') {
                    search.setSelection(end - 1);
                }
            }
        });
        // Pressing the search key on the keyboard submits the form
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    verifyLocationAndSubmit();
                    return true;
                }
                return false;
            }
        });

        address = (EditText) view.findViewById(R.id.location);
        radius = view.findViewById(R.id.radius);

        ArrayAdapter<Integer> radAdapter = new ArrayAdapter<Integer>(activity.getSupportActionBar().getThemedContext(), R.layout.sherlock_spinner_item, radItems) {

            // Read once per adapter, with "ml" as the fallback, and appended to every radius row.
            final String distanceLbl = CacheManager.instanceOf(activity).getDefaultString("distance_metrics", "ml");

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = getViewWithLabel(distanceLbl, position, convertView, parent);
                v.setPadding(10, 10, 10, 10);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getViewWithLabel(distanceLbl, position, convertView, parent);
            }

            private View getViewWithLabel(String distanceLbl, int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                // Item 25 with the default label shows as "25 ml".
                v.setText(String.valueOf(getItem(position)) + " " + distanceLbl);
                Utils.setDefaultTypeface(activity, v);
                return v;
            }
        };
        radAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        if (IS_LEGACY) {
            IcsSpinner rad = (IcsSpinner) radius;
            rad.setAdapter(radAdapter);
            // Starts on the fifth value of the sorted radius list; onCountryUpdated applies the
            // same default.
            rad.setSelection(4);
        } else {
            Spinner rad = (Spinner) radius;
            rad.setAdapter(radAdapter);
            rad.setSelection(4);
        }
        address.setOnTouchListener(new DrawableOnTouchListener(2) {
            @Override
            public boolean onDrawableTouch(MotionEvent event) {
                return onClickDetectAddress();
            }
        });
        // Pressing the search key on the keyboard submits the form
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    verifyLocationAndSubmit();
                    return true;
                }
                return false;
            }
        });

        Utils.setDefaultTypeface(activity, search, address);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_submit) {
            verifyLocationAndSubmit();
        }
        // Returns true for every item, so this fragment consumes all menu selections that reach
        // it.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume means the @Subscribe handlers run only
        // while the fragment is resumed.
        CacheManager.instanceOf(getActivity()).getBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CacheManager.instanceOf(getActivity()).getBus().register(this);
    }

    /**
     * Clears the text and shows a detecting hint. That hint stays until the Address or
     * JobrioException handler below sets another one.
     */
    protected boolean onClickDetectAddress() {
        address.setText(null);
        address.setHint(getString(R.string.msg_detecting_location));
        new GetLocationTask(getActivity()).execute();
        return true;
    }

    @Subscribe
    public void onPopulateFromSearch(SearchActivity.SearchEvent event) {
        Search s = event.search;
        // The event's location replaces the shared field, so a later submit with unchanged text
        // reuses it without geocoding.
        location = s.location;
        search.setText(s.keywords);

        // The text shown here is either the postal or the address field. verifyLocationAndSubmit
        // compares the text against both fields, so either one counts as unchanged.
        if (TextUtils.isEmpty(s.location.postal)) {
            address.setText(s.location.address);
        } else {
            address.setText(s.location.postal);
        }
        // Finds the position of the saved radius in the resource array. If no value matches, i
        // ends equal to the array length.
        int i = 0;
        for (int val : getResources().getIntArray(R.array.radius)) {
            if (val == s.location.radius) break;
            i++;
        }
        if (IS_LEGACY) {
            IcsSpinner rad = (IcsSpinner) radius;
            rad.setSelection(i, true);
        } else {
            Spinner rad = (Spinner) radius;
            rad.setSelection(i, true);
        }
    }

    @Subscribe
    public void onAddressDetected(Address address) {
        location = Location.fromAddress(address);
        String addr;
        // US locations prefer the postal code, falling back to the address; other countries always
        // show the address. The shown text equals a field of location, so a submit without edits
        // skips geocoding.
        if (location.country.equals(Country.US)) {
            addr = TextUtils.isEmpty(location.postal) ? location.address : location.postal;
        } else {
            addr = location.address;
        }
        this.address.setHint(getString(R.string.lbl_zip));
        this.address.setText(addr);
    }

    @Subscribe
    public void onLocationError(JobrioException e) {
        address.setText(null);
        address.setHint(getString(R.string.err_set_location_manually));
    }

    protected void verifyLocationAndSubmit() {
        String locTxt = address.getText().toString();
        // Empty text searches with a reset location. Text equal to the stored address or postal
        // reuses the stored location. Any other text is geocoded before searching.
        if (TextUtils.isEmpty(locTxt)) {
            // no location entered, search without one
            performSearch(location.reset(false));
        } else if (locTxt.equals(location.address) || locTxt.equals(location.postal)) {
            // user hadn't made any changes to address locTxt
            performSearch(location);
        } else {
            // address edit text was edited, need to do validation
            resolveToAddress(locTxt);
        }
    }

    @Subscribe
    public void onCountryUpdated(Country country) {
        // Each country change discards the previous location and typed text, then restores the
        // default radius.
        location = new Location(country);
        address.setText(null);
        if (IS_LEGACY) {
            IcsSpinner rad = (IcsSpinner) radius;
            rad.setSelection(4);
        } else {
            Spinner rad = (Spinner) radius;
            rad.setSelection(4);
        }
    }

    private void performSearch(Location loc) {
        FragmentActivity activity = getActivity();
        // Null once the fragment is detached, for example when a geocoding task finishes after the
        // user leaves; in that case nothing is posted.
        if (activity != null) {
            CacheManager.instanceOf(activity).getBus().post(createSearchFromForm(loc));
        }
    }

    protected Search createSearchFromForm(Location loc) {
        Search s = new Search();
        CharSequence query = search.getText();
        s.keywords = query == null ? null : query.toString();
        s.location = loc;
        // The spinner's radius is copied only when the location has an address or postal code;
        // otherwise loc keeps whatever radius it already holds.
        if (!TextUtils.isEmpty(loc.address) || !TextUtils.isEmpty(loc.postal)) {
            if (IS_LEGACY) {
                IcsSpinner rad = (IcsSpinner) radius;
                s.location.radius = (Integer) rad.getSelectedItem();
            } else {
                Spinner rad = (Spinner) radius;
                s.location.radius = (Integer) rad.getSelectedItem();
            }
        }
        return s;
    }

    private void resolveToAddress(final String locTxt) {
        // Runs the Geocoder off the UI thread and hands the result to performSearch on the UI
        // thread.
        AsyncTask<String, Void, Location> resolve = new AsyncTask<String, Void, Location>() {
            @Override
            protected Location doInBackground(String... params) {
                Location loc = null;
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    try {
                        Geocoder g = new Geocoder(activity);
                        // The current location's country name is appended after a comma to narrow
                        // the lookup, e.g. "Springfield" plus "," plus that name.
                        String addr = locTxt + "," + location.country.name();
                        List<Address> addresses = g.getFromLocationName(addr, 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            loc = Location.fromAddress(addresses.get(0));
                            // Reverse-geocodes the first match's coordinates to obtain a postal
                            // code when the forward lookup gave none; no reverse match keeps it.
                            if (TextUtils.isEmpty(loc.postal)) {
                                addresses = g.getFromLocation(loc.latitude, loc.longtitude, 1);
                                if (addresses != null && !addresses.isEmpty()) {
                                    loc = Location.fromAddress(addresses.get(0));
                                }
                            }
                        }
                    } catch (IOException e) {
                        // On failure loc stays null, so the fallback below runs.
                        Log.w(TAG, "Failed to resolve address, will use original format", e);
                    } catch (SecurityException e) {
                        Log.w(TAG, "Failed to resolve address, will use original format", e);
                    }
                }
                // When the activity is gone, the geocoder fails or nothing matches, the search
                // falls back to the reset current location carrying the raw typed text as its
                // address.
                if (loc == null) {
                    loc = location.reset(false);
                    loc.address = locTxt;
                }
                return loc;
            }

            @Override
            protected void onPostExecute(Location result) {
                performSearch(result);
            }
        };
        resolve.execute(locTxt);
    }

    /**
     * Suggests a fixed set of query operators. Its filter returns every word when the typed token
     * ends with a space and returns null otherwise. publishResults does nothing, so the adapter's
     * list always stays WORDS. The inherited ArrayAdapter filter is replaced through getFilter.
     */
    public static class Adapter extends ArrayAdapter<String> {

        static final String[] WORDS = {" AND ", " OR ", " NOT ", " title:()", " company:()"};
        private Filter filter;

        public Adapter(Context context) {
            super(context, R.layout.single_text_line, WORDS);
            setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            filter = new Filter() {

                // Built on first use and then reused for every later call, since the result is
                // always the whole WORDS array.
                private Filter.FilterResults res;

                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                    // do nothing
                }

                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    if (constraint != null && constraint.charAt(constraint.length() - 1) == ' ') {
                        if (res == null) {
                            res = new Filter.FilterResults();
                            res.values = WORDS;
                            res.count = WORDS.length;
                        }
                        return res;
                    } else {
                        return null;
                    }
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            // Only pre-Honeycomb rows are forced to black text; newer ones keep the layout's
            // color.
            if (IS_LEGACY) view.setTextColor(Color.BLACK);
            return view;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }
}
