/*
 * Fills a job from LinkUp name/value pairs, one call per field. The address is assembled across
 * two params: job_location sets it and job_zip adds the postal code to it. Dates like "Mar 5,
 * 2014" are parsed with a shared US-locale formatter in the device's default time zone.
 */
package evtetra.android.hireadroid.engine.model;

import android.text.TextUtils;
import android.util.Log;

import evtetra.android.hireadroid.model.Search;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LinkUpJob extends Job {

    private static final long serialVersionUID = 3143996158432951665L;
    private static final String TAG = LinkUpJob.class.getSimpleName();

    /**
     * No time zone is set, so the parsed midnight is in the device's default zone.
     */
    protected static final SimpleDateFormat sdf = new SimpleDateFormat("MMM d, y", Locale.US);

    public LinkUpJob(final Search search) {
        super(search);
        engine = "LinkUp";
    }

    @Override
    public void fill(final String param, final String value) {
        super.fill(param, value);
        if ("job_company".equals(param)) {
            this.company = value;
        } else if ("job_description".equals(param)) {
            this.snippet = value;
        } else if ("job_hash".equals(param)) {
            this.guid = value;
        } else if ("job_title".equals(param)) {
            this.title = value;
        } else if ("job_title_link".equals(param)) {
            this.url = value;

        // build the address
        } else if ("job_location".equals(param)) {
            // Overwrites whatever is in the address, so a zip that arrived earlier is lost. The
            // zip must come after the location to be kept.
            this.location.address = value;
        } else if ("job_zip".equals(param)) {
            // Example: with address "Austin, TX" and zip "78701" the address becomes "Austin, TX,
            // 78701". A zip the address already contains is skipped, and with no address the zip
            // becomes the address.
            if (TextUtils.isEmpty(location.address)) {
                this.location.address = value;
            } else if (!location.address.contains(value)) {
                this.location.address += ", " + value;
            }

        } else if ("job_date_added".equals(param)) {
            try {
                this.postDate = sdf.parse(value);
            } catch (ParseException e) {
                Log.w(TAG, "Failed while filling", e);
                // An unparseable date falls back to now.
                this.postDate = new Date();
            }
        }
    }
}
