/*
 * Fills a job from JobServe name/value pairs. Flat params arrive through fill, and keys nested
 * under "Location" arrive through fillParam and go into the location. The post date starts as the
 * creation time and is replaced by a parsed DatePosted value when one comes. onJobCreated falls
 * back to the title when no description came.
 */
package evtetra.android.hireadroid.engine.model;

import android.util.Log;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class JobServeJob extends Job {

	private static final long serialVersionUID = 7758832478375609615L;
	private static final String TAG = JobServeJob.class.getSimpleName();

	/**
	 * One formatter is shared by all instances, and SimpleDateFormat is not thread-safe, so fill
	 * calls must not run concurrently. The 'Z' is matched as literal text and marks UTC, the time
	 * zone the time is read in.
	 */
	protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	static {
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

    public JobServeJob(final Search search) {
        super(search);
        this.engine = "JobServe";
        // Keeps a usable date even if no DatePosted param arrives.
        postDate = new Date();
	}

    @Override
    public void fillParam(final String param, final String key, final String value) {
        // Logs every nested pair, including those it ignores.
        Log.d(TAG, key + "=" + value);
        if ("Location".equals(param)) {
            if ("Country".equals(key)) {
                // The country comes as a three-letter ISO code, so valueByIso3 is used here and
                // not valueOf.
                location.country = Country.valueByIso3(value);
            } else if ("Latitude".equals(key)) {
                // Double.valueOf throws NumberFormatException on text that is not a number, and
                // that exception is not caught here.
                location.latitude = Double.valueOf(value);
            } else if ("Longitude".equals(key)) {
                location.longtitude = Double.valueOf(value);
            } else if ("Text".equals(key)) {
                location.address = value;
            }
        }
    }

    @Override
	public void fill(String param, String value) {
		super.fill(param, value);
		if ("ShortDescription".equals(param)) {
			this.snippet = value;
		} else if ("Position".equals(param)) {
			this.title = value;
		} else if ("Permalink".equals(param)) {
			this.url = value;
		} else if ("DatePosted".equals(param)) {
			try {
				this.postDate = sdf.parse(value);
			} catch (ParseException e) {
				Log.w(TAG, "Failed while filling", e);
				// An unparseable date falls back to now, so postDate is never left null by this
				// branch.
				this.postDate = new Date();
			}
        } else if ("ID".equals(param)) {
            this.guid = value;
        } else if ("RecruiterName".equals(param)) {
            this.company = value;
        }
    }

    @Override
    public void onJobCreated() {
        // Uses Utils.isEmpty, so an empty description is replaced by the title just as a missing
        // one is.
        if (Utils.isEmpty(snippet)) {
            this.snippet = title;
        }
    }
}
