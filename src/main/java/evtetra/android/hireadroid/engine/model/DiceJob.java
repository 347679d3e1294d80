/*
 * Maps Dice feed items into a Job and pulls the location off the front of the description.
 * postDate starts at the current time so that a missing pubDate still leaves a date, and
 * onJobCreated uses the title when the snippet ends up empty.
 */
package evtetra.android.hireadroid.engine.model;

import android.util.Log;

import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiceJob extends Job {
	private static final long serialVersionUID = 7758832478375609615L;
	private static final String TAG = DiceJob.class.getSimpleName();

	protected static final SimpleDateFormat sdf = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	/**
	 * The lazy group stops at the first comma followed by a space: "Austin, TX, Build apps" gives
	 * "Austin".
	 */
	private final Pattern INFO = Pattern.compile("^(.+?), .*");

	public DiceJob(Search search) {
		super(search);
		engine = "Dice";
		// default post date to now
		postDate = new Date();
	}

	@Override
	public void fill(String key, String text) {
		super.fill(key, text);

		if ("description".equals(key)) {
			// extract position location out of description by taking all text before first comma
			Matcher m = INFO.matcher(text);
			if (m.find()) {
				location.address = m.group(1);
				// replace strips every occurrence of the location plus ", ", not just the leading
				// one; in the example above the snippet becomes "TX, Build apps".
				snippet = text.replace(location.address + ", ", "").trim();
			} else {
				snippet = text;
			}
		} else if ("title".equals(key)) {
			title = text;
		} else if ("link".equals(key)) {
			url = text;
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
		if (Utils.isEmpty(snippet)) {
			snippet = title;
		}
	}
}
