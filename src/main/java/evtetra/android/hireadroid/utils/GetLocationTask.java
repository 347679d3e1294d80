/*
 * Reads the device's last known location in the background, reverse-geocodes it to a single
 * Address, and reports the outcome on the bus from CacheManager.instanceOf. doInBackground runs
 * off the main thread and records any exception in the error field instead of throwing.
 * onPostExecute then runs on the main thread, which the bus's MAIN enforcer requires, and posts
 * either the Address or a JobrioException. Only cached fixes are used; no fresh location update is
 * requested.
 */
package evtetra.android.hireadroid.utils;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import evtetra.android.hireadroid.JobrioException;

import java.io.IOException;
import java.util.List;

/**
 * Runs location manager to identify current location
 */
public class GetLocationTask extends AsyncTask<Void, Void, Address> {
    private static final String TAG = GetLocationTask.class.getSimpleName();
    /**
     * Because i starts at 0, the geocoder is called at most four times (i = 0, 1, 2, 3) before the
     * IOException propagates.
     */
    private static final int MAX_ATTEMPTS = 3;

    private final Context context;
    /**
     * Set on the background thread and read in onPostExecute. AsyncTask runs onPostExecute only
     * after doInBackground returns.
     */
    private Exception error;

    public GetLocationTask(Context context) {
        this.context = context;
    }

    @Override
    protected Address doInBackground(Void... v) {
        Address result = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria cri = new Criteria();
            cri.setAccuracy(Criteria.ACCURACY_FINE);
            // GPS is chosen whenever the device has that provider, even if it is disabled.
            // Otherwise the best enabled provider for fine accuracy is used.
            String providerName = lm.getProvider(LocationManager.GPS_PROVIDER) != null
                    ? LocationManager.GPS_PROVIDER : lm.getBestProvider(cri, true);
            Location loc = lm.getLastKnownLocation(providerName);
            if (loc == null) {
                loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (loc != null) {
                result = getFromLocation(loc, 0);
            }
        } catch (Exception e) {
            error = e;
            Log.e(TAG, "Failed to obtain location", e);
        }
        return result;
    }

    protected Address getFromLocation(Location loc, int i) throws IOException {
        Address result;
        try {
            Geocoder geo = new Geocoder(context);
            List<Address> list = geo.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            // An empty result list throws IndexOutOfBoundsException, which is not caught here and
            // ends up in doInBackground's catch as the task error.
            result = list.get(0);
        } catch (IOException e) {
            Log.e(TAG, "Retrying location", e);
            if (i >= MAX_ATTEMPTS) {
                throw e;
            }
            // Recursion carries the attempt count. After the call with i = 3 fails, the exception
            // is rethrown to doInBackground.
            result = getFromLocation(loc, i + 1);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Address result) {
        if (error == null) {
            if (result != null) {
                try {
                    // dispatch the location to the UI
                    CacheManager.instanceOf(context).getBus().post(result);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot dispaqtch message", e);
                    handleLocationError(new JobrioException(e));
                }
            } else {
                // Reached when neither provider had a cached fix, so nothing was geocoded.
                handleLocationError(new JobrioException("Location manager failed to identify the address"));
            }
        } else {
            handleLocationError(new JobrioException(error));
        }
    }

    private void handleLocationError(JobrioException t) {
        CacheManager.instanceOf(context).getBus().post(t);
    }

}
