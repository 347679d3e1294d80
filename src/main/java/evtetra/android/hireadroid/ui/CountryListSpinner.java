/*
 * A spinner that lists every country through CountrySpinnerAdapter and can be moved to a given
 * country from code.
 */
package evtetra.android.hireadroid.ui;

import android.content.Context;
import android.util.AttributeSet;

import evtetra.android.commons.model.Country;

import com.actionbarsherlock.internal.widget.IcsSpinner;

public class CountryListSpinner extends IcsSpinner {

    public CountryListSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final CountrySpinnerAdapter countryAdapter = new CountrySpinnerAdapter(context);
        setAdapter(countryAdapter);
    }

    /**
     * Set spinner country selection to <country>
     * @param country
     */
    public void updateCountry(final Country country) {
        // A null country leaves the selection alone, and so does the country already selected, so
        // no redundant selection is made. The position is looked up from the country's name
        // through Country.getPosition.
        if (country != null && !country.equals(getSelectedItem())) {
            setSelection(Country.getPosition(country.name()), true);
        }
    }

}
