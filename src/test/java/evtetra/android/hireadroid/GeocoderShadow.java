package evtetra.android.hireadroid;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's geocoder for tests: every Geocoder the app makes answers from this one list
 * (Robolectric's own shadow answers per instance only, and the app makes its own instances).
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

    public static List<Address> addresses = new ArrayList<Address>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<Address>(addresses);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return new ArrayList<Address>(addresses);
    }

    @Resetter
    public static void reset() {
        addresses = new ArrayList<Address>();
    }
}
