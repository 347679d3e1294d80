/*
 * Adapts the full country list for a spinner. The closed spinner shows only the selected country's
 * icon, while each drop-down row shows the icon with the full name and code. Each row view is
 * tagged with its Country.
 */
package evtetra.android.hireadroid.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.R;

class CountrySpinnerAdapter extends ArrayAdapter<Country> {

    public CountrySpinnerAdapter(final Context context) {
        // The closed spinner and its drop-down use separate layouts, so the two views below can
        // style them differently.
        super(context, R.layout.sherlock_spinner_item, Country.all);
        setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
    }

    @Override
    public View getDropDownView(final int position, View view, final ViewGroup parent) {
        view = super.getDropDownView(position, view, parent);
        // Only TextView rows can take a compound drawable and text, so any other row is returned
        // as the base class built it.
        if (view != null && TextView.class.isInstance(view)) {
            final TextView t = (TextView) view;
            final Country c = getItem(position);
            if (c != null) {
                t.setCompoundDrawablesWithIntrinsicBounds(c.icon, 0, 0, 0);
                // Reads as the full name, then the country's toString value in brackets.
                t.setText(c.fullName + " [" + c + "]");
                t.setCompoundDrawablePadding(12);
                t.setTextColor(Color.WHITE);
            }
            // The row is tagged even when no country is found at this position, which leaves a
            // null tag.
            view.setTag(c);
        }
        return view;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        view = super.getView(position, view, parent);
        if (view != null) {
            final Country c = getItem(position);
            view.setTag(c);
            if (c != null && TextView.class.isInstance(view)) {
                final TextView t = (TextView) view;
                t.setCompoundDrawablesWithIntrinsicBounds(c.icon, 0, 0, 0);
                // The text is cleared so the closed spinner shows only the icon.
                t.setText(null);
            }
        }
        return view;
    }

}
