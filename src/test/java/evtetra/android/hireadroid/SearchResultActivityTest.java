package evtetra.android.hireadroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.engine.fragments.AbsEngineSearchFragment;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.ui.EndlessFooterView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Search results per engine (issue 4).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

    @Test
    public void probe() {
        SearchResultActivity a = open(search("java", "New York", Country.US));
        AbsEngineSearchFragment f = tab(a, 1);
        Waits.settle(3000);
        ViewSwitcher empty = (ViewSwitcher) f.getView().findViewById(android.R.id.empty);
        System.out.println("child " + empty.getDisplayedChild() + " " + ((TextView) empty.findViewById(android.R.id.text1)).getText());
    }

    private static Search search(String keywords, String address, Country country) {
        Location loc = new Location(country);
        loc.address = address;
        return new Search(keywords, loc);
    }

    private static SearchResultActivity open(Search search) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("SEARCH", search);
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    /** The tab at this position, once its view is made. */
    private static AbsEngineSearchFragment tab(SearchResultActivity a, int position) {
        a.pager.setCurrentItem(position);
        String tag = "android:switcher:" + a.pager.getId() + ":" + position;
        Waits.until("tab " + position, () -> {
            AbsEngineSearchFragment f = (AbsEngineSearchFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return (AbsEngineSearchFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
