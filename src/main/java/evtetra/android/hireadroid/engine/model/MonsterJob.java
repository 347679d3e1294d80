/*
 * Fills a job from Monster feed items. The description field carries the location before its first
 * comma, so fill splits it into address and snippet. The guid is compressed with Utils.compress.
 * onJobCreated uses the title when no description came.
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

public class MonsterJob extends Job {

	private static final long serialVersionUID = 7758832478375609615L;
	private static final String TAG = MonsterJob.class.getSimpleName();

	protected static final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	/**
	 * The lazy group stops at the first ", ", so only the text before the first comma becomes the
	 * address.
	 */
	private final Pattern INFO = Pattern.compile("^(.+?), .*");

	public MonsterJob(final Search search) {
		super(search);
		this.engine = "Monster";
	}

	@Override
	public void fill(String param, String value) {
		super.fill(param, value);
		if ("description".equals(param)) {
			final Matcher m = INFO.matcher(value);
			if (m.find()) {
				// Example: "Boston, MA, Great role" gives the address "Boston" and, after removing
				// "Boston, ", the snippet "MA, Great role". replace removes every occurrence, not
				// just the first.
				this.location.address = m.group(1);
				this.snippet = value.replace(location.address + ", ", "").trim();
			} else {
				this.snippet = value;
			}
		} else if ("title".equals(param)) {
			this.title = value;
		} else if ("link".equals(param)) {
			this.url = value;
		} else if ("guid".equals(param)) {
			this.guid = Utils.compress(value);
		} else if ("pubDate".equals(param)) {
			try {
				this.postDate = sdf.parse(value);
			} catch (ParseException e) {
				Log.w(TAG, "Failed while filling", e);
				this.postDate = new Date();
			}
		}
	}

	@Override
	public void onJobCreated() {
		// Only null is replaced; an empty description stays empty.
		if (this.snippet == null) {
			this.snippet = this.title;
		}
	}

}
