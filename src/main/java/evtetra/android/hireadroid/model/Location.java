/*
 * Holds a search location: a free-text address, postal code, coordinates, country and radius,
 * exported as ContentValues under the Columns keys. fromAddress builds one from an Android
 * Address, and reset clears an existing one so it can be reused. toString picks the label shown
 * for it.
 */
package evtetra.android.hireadroid.model;

import android.content.ContentValues;
import android.location.Address;
import android.provider.BaseColumns;
import android.text.TextUtils;

import evtetra.android.commons.model.Country;

public class Location implements ContentConvertible {

    private static final long serialVersionUID = -5988784653206773638L;

    public static final String ISO = "ISO";

    public String address = "";
    public String postal = "";
    public double longtitude;
    public double latitude;
    public Country country;
    /**
     * Starting radius; reset restores the same value, so the two must change together.
     */
    public int radius = 20;

    public Location() {
        country = Country.US;
    }

    public Location(Country country) {
        this.country = country;
    }

    @Override
    public ContentValues toContentValues() {
        // country must be non-null here, because its toString fills the country column.
        ContentValues values = new ContentValues();
        values.put(Columns.ADDRESS, address);
        values.put(Columns.COUNTRY, country.toString());
        values.put(Columns.POSTAL, postal);
        values.put(Columns.LONGTITUDE, longtitude);
        values.put(Columns.LATITUDE, latitude);
        values.put(Columns.RADIUS, radius);
        return values;
    }

    public static Location fromAddress(Address address) {
        final Location location = new Location();

        final String iso = address.getCountryCode();
        // A missing country code falls back to US, the same default as the no-arg constructor and
        // reset.
        location.country = iso == null ? Country.US : Country.valueOf(iso);
        location.address = address.getLocality();
        final String state = address.getAdminArea();
        if (!TextUtils.isEmpty(state)) {
            // Locality and state are joined by a comma with no space, e.g. "Boston,MA"; with no
            // locality the state stands alone.
            location.address = TextUtils.isEmpty(location.address) ? state : location.address + "," + state;
        }
        // Locality and postal code come straight from the Address and may be null; toString tests
        // them with TextUtils.isEmpty, which treats null as empty.
        location.postal = address.getPostalCode();
        location.latitude = address.getLatitude();
        location.longtitude = address.getLongitude();
        return location;
    }

    /**
     * Returns this for chaining. With withCountry false the country is kept, and only the address,
     * postal code, coordinates and radius go back to their defaults.
     */
    public Location reset(boolean withCountry) {
        if (withCountry) country = Country.US;
        address = "";
        postal = "";
        latitude = 0.0;
        longtitude = 0.0;
        radius = 20;
        return this;
    }

    @Override
    public String toString() {
        // The label falls back from address to postal code to the empty string; e.g. address ""
        // and postal "02139" give "02139".
        return TextUtils.isEmpty(address) ? (TextUtils.isEmpty(postal) ? "" : postal) : address;
    }

    /**
     * Column names written by toContentValues; BaseColumns adds the _ID and _COUNT names.
     */
    public static interface Columns extends BaseColumns {
        String ADDRESS = "address";
        String COUNTRY = "country";
        String POSTAL = "postal";
        String LONGTITUDE = "longtitude";
        String LATITUDE = "latitude";
        String RADIUS = "radius";
    }
}
