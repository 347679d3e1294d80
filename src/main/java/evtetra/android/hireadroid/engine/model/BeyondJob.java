/*
 * Maps one Beyond result field per fill call onto the inherited Job fields, choosing the target by
 * exact, case-sensitive key name; unlisted keys change nothing beyond what super.fill does.
 */
package evtetra.android.hireadroid.engine.model;

import android.util.Log;

import evtetra.android.hireadroid.model.Search;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BeyondJob extends Job {
	private static final long serialVersionUID = 3143996158432951665L;
	private static final String TAG = BeyondJob.class.getSimpleName();

	protected static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss", Locale.US);

	public BeyondJob(Search search) {
		super(search);
		engine="Beyond";
	}

	@Override
	public void fill(String key, String text) {
		super.fill(key, text);

		if ("CompanyName".equals(key)) {
			company = text;
		} else if ("Abstract".equals(key)) {
			snippet = text;
		} else if ("SourceInformationID".equals(key)) {
			guid = text;
		} else if ("Title".equals(key)) {
			title = text;
		} else if ("ViewJobUrl".equals(key)) {
			url = text;
		} else if ("Location".equals(key)) {
			location.address = text;
		} else if ("Modified".equals(key)) {
			try {
				// Modified is read as yyyy/MM/dd HH:mm:ss in the device's default time zone; text
				// that does not parse sets postDate to the current time rather than leaving it
				// null.
				postDate = sdf.parse(text);
			} catch (ParseException e) {
				Log.w(TAG, "Failed to fill", e);
				postDate = new Date();
			}
		}
	}
}
