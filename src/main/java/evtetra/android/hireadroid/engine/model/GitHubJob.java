/*
 * Maps GitHub job feed fields into a Job, reading guid, company and location straight from their
 * own keys with no derivation. postDate starts at the current time so a missing pubDate still
 * leaves a date, and onJobCreated fills an empty snippet from the title.
 */
package evtetra.android.hireadroid.engine.model;

import android.util.Log;

import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GitHubJob extends Job {
	private static final long serialVersionUID = 7758832478375609615L;
	private static final String TAG = GitHubJob.class.getSimpleName();

	protected static final SimpleDateFormat sdf = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

	public GitHubJob(Search search) {
		super(search);
		engine = "GitHub";
		// default post date to now
		postDate = new Date();
	}

	@Override
	public void fill(String key, String text) {
		super.fill(key, text);

		if ("description".equals(key)) {
			snippet = text;
		} else if ("title".equals(key)) {
			title = text;
		} else if ("url".equals(key)) {
			url = text;
		} else if ("pubDate".equals(key)) {
			try {
				// The pattern puts the zone offset before the year; text that fails to parse
				// replaces the constructor default with a fresh current time.
				postDate = sdf.parse(text);
			} catch (ParseException e) {
				Log.w(TAG, "Failed while filling", e);
				postDate = new Date();
			}
		} else if ("id".equals(key)) {
			guid = text;
		} else if ("company".equals(key)) {
			company = text;
		} else if ("location".equals(key)) {
			location.address = text;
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
