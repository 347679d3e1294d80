/*
 * Maps Craigslist feed entries into a Job. The constructor presets postDate to now and location to
 * the search's own location object, because no key handled by fill sets a place. fill then sets
 * title, description, link and issued, and onJobCreated falls back to the title for an empty
 * description.
 */
package evtetra.android.hireadroid.engine.model;

import android.util.Log;

import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CraigslistJob extends Job {
	private static final long serialVersionUID = 7758832478375609615L;
	private static final String TAG = CraigslistJob.class.getSimpleName();

	protected static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	public CraigslistJob(Search search) {
		super(search);
		engine = "Craigslist";
		// default post date to now
		postDate = new Date();
		// default location to the search location
		location = search.location;
	}

	@Override
	public void fill(String key, String text) {
		super.fill(key, text);

		if ("description".equals(key)) {
			snippet = text;
		} else if ("title".equals(key)) {
			title = text;
		} else if ("link".equals(key)) {
			url = text;
			// The guid is derived from the link through Utils.compress; no separate id key is
			// read.
			guid = Utils.compress(text);
		} else if ("issued".equals(key)) {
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
