/*
 * Fills a job from NrdGov feed items. City and state are kept in private fields while the fields
 * arrive, and onJobCreated combines them into the address, so it must run after the last fill
 * call. The post date is parsed in one of two formats, falls back to now, and is never later than
 * now.
 */
package evtetra.android.hireadroid.engine.model;

import android.text.TextUtils;
import android.util.Log;

import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NrdGovJob extends Job {

	private static final long serialVersionUID = 894713382730532220L;
	private static final String TAG = NrdGovJob.class.getSimpleName();

	protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
	protected static final SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

	/**
	 * Held until onJobCreated, which combines it with addressRegion, so the order of the two
	 * params does not matter.
	 */
	private String addressLocality; // city
	private String addressRegion; // state

    public NrdGovJob(final Search search) {
        super(search);
        this.engine = "NrdGov";
	}

    @Override
	public void fill(String param, String value) {
		super.fill(param, value);
		if ("description".equals(param)) {
			this.snippet = value;
		} else if ("title".equals(param)) {
			this.title = value;
		} else if ("hiringOrganization".equals(param)) {
			this.company = value;
		} else if ("addressLocality".equals(param)) {
			this.addressLocality = value;
		} else if ("addressRegion".equals(param)) {
			this.addressRegion = value;
		} else if ("postalCode".equals(param)) {
			this.location.postal = value;
		} else if ("url".equals(param)) {
			this.url = value;
			// The URL also supplies the guid, compressed with Utils.compress.
			this.guid = Utils.compress(value);
		} else if ("datePosted".equals(param)) {
			// now is taken once, so the fallback and the clamp use the same instant.
			final Date now = new Date();
			try {
				this.postDate = sdf.parse(value);
			} catch (ParseException e) {
				Log.w(TAG, "Failed while filling", e);
				try {
					// Second format, for dates like "Jan 05, 2015"; if both fail, postDate becomes
					// now.
					this.postDate = sdf2.parse(value);
				} catch (ParseException ee) {
					Log.w(TAG, "Failed while filling", ee);
					this.postDate = now;
				}
			}
			// A date in the future is clamped to now.
			if (this.postDate.after(now)) {
				this.postDate = now;
			}
		}
	}

	@Override
	public void onJobCreated() {
		if (this.snippet == null) {
			this.snippet = this.title;
		}
		// Example: "Denver" and "CO" give "Denver, CO", and "CO" alone gives "CO". With neither,
		// the address is left as it was.
		if (TextUtils.isEmpty(addressLocality)) {
			if (!TextUtils.isEmpty(addressRegion)) {
				this.location.address = addressRegion;
			}
        } else {
            this.location.address = addressLocality;
            if (!TextUtils.isEmpty(addressRegion)) {
                this.location.address += ", " + addressRegion;
            }
		}
	}
}
