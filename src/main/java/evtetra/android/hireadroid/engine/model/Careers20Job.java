/*
 * Builds a Job from Careers20 feed items, whose title carries position, company and location
 * together and is split by the INFO regex. Dates are parsed as UTC, and onJobCreated puts the
 * title in place of a missing description.
 */
package evtetra.android.hireadroid.engine.model;

import android.util.Log;

import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Careers20Job extends Job {
	private static final long serialVersionUID = 7758832478375609615L;
	private static final String TAG = Careers20Job.class.getSimpleName();

	protected static final SimpleDateFormat sdf = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss 'Z'", Locale.US);
	static {
		// the 'Z' marks UTC
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Greedy first group, lazy second: "Lead at Scale at Shop (Berlin, Germany)" yields title
	 * "Lead at Scale", company "Shop" and location "Berlin, Germany".
	 */
	private final Pattern INFO = Pattern.compile("(.+) at (.+?) \\((.+)\\)");

	public Careers20Job(Search search) {
		super(search);
		engine = "Careers20";
	}

	@Override
	public void fill(String key, String text) {
		super.fill(key, text);

		if ("description".equals(key)) {
			snippet = text;
		} else if ("title".equals(key)) {
			// extract position title, company and location out of title
			Matcher m = INFO.matcher(text);
			if (m.find()) {
				title = m.group(1);
				company = m.group(2);
				location.address = m.group(3);
			} else {
				// With no match, for example when there is no parenthesised location, the whole
				// text becomes the title and company and location stay untouched.
				title = text;
			}
		} else if ("link".equals(key)) {
			url = text;
		} else if ("guid".equals(key)) {
			guid = Utils.compress(text);
		} else if ("pubDate".equals(key)) {
			try {
				postDate = sdf.parse(text);
			} catch (ParseException e) {
				Log.w(TAG, "Failed while filling", e);
				postDate = new Date();
			}
		}
	}

	@Override
	public void onJobCreated() {
		// if description is absent use title
		if (snippet == null) {
			// Only a null snippet is replaced here; an empty string is kept as it is.
			snippet = title;
		}
	}
}
