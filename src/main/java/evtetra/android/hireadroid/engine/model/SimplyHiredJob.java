/*
 * Fills a job from SimplyHired results, where params have short names such as "jt" for the title
 * and "e" for the description. The URL param also supplies the guid, taken from its jobkey
 * segment, and then has a uck=y query parameter appended. A "sponsored" type marks the job
 * preferred. Post dates are parsed as UTC.
 */
package evtetra.android.hireadroid.engine.model;

import android.util.Log;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.model.Search;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimplyHiredJob extends Job {

	private static final long serialVersionUID = 4228907314578150472L;
	private static final String TAG = SimplyHiredJob.class.getSimpleName();

	/**
	 * Shared, non-thread-safe formatter.
	 * Date format.<br/>
	 * 01-6-22T2:17:17Z
	 */
	protected static final SimpleDateFormat SDF = new SimpleDateFormat("y-M-d'T'H:m:s'Z'", Locale.US);
	static {
		// the 'Z' marks UTC
		SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Captures the text between "jobkey-" and the next "/". For example, ".../jobkey-abc123/..."
	 * gives "abc123".
	 */
	private static Pattern GUID_PTN = Pattern.compile(".*jobkey-(.+?)\\/.*");

	public SimplyHiredJob(final Search search) {
		super(search);
		this.engine = "SimplyHired";
	}

	@Override
	public void fill(String param, String value) {
		super.fill(param, value);
		if ("src".equals(param)) {
			this.company = value;
		} else if ("e".equals(param)) { // description
			this.snippet = value;
		} else if ("country".equals(param)) {
			this.location.country = Country.valueOf(value);
		} else if ("jt".equals(param)) { // job title
			this.title = value;
		} else if ("url".equals(param)) {
			this.url = value;

			// The guid is read before uck=y is appended, so the added parameter never reaches it.
			this.guid = getGuidFromUrl(this.url);

            // Appends with "&" when the URL already has a query and with "?" otherwise, so
            // ".../x?a=1" becomes ".../x?a=1&uck=y".
            if (this.url.contains("?")) {
                this.url += "&uck=y";
            } else {
                this.url += "?uck=y";
            }
        } else if ("loc".equals(param)) { // city
            this.location.address = value;
		} else if ("ty".equals(param)) {
			// Compared ignoring case, so "Sponsored" also counts. Any other value, including null,
			// sets preferred to false.
			this.preferred = "sponsored".equalsIgnoreCase(value);
		} else if ("dp".equals(param)) {
			try {
				this.postDate = SDF.parse(value);
				// a post date in the future is clamped to now
				final Date now = new Date();
				if (this.postDate.after(now)) {
					this.postDate = now;
				}
			} catch (ParseException e) {
				Log.w(TAG, "Failed while filling", e);
				// An unparseable date falls back to now.
				this.postDate = new Date();
			}
		}
	}

	/**
	 * Returns null when the URL has no jobkey segment, and the job then has no guid.
	 */
	private String getGuidFromUrl(final String url) {
		String guid = null;
		final Matcher m = GUID_PTN.matcher(url);
		if (m.find()) {
			guid = m.group(1);
		}
		return guid;
	}

}
