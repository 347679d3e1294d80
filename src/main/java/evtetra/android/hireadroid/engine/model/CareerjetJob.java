/*
 * Converts Careerjet result fields into a Job, one key per fill call; the guid is derived from the
 * url through Utils.compress instead of being read from an id field.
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

public class CareerjetJob extends Job {
	private static final String TAG = CareerjetJob.class.getSimpleName();

	protected static final SimpleDateFormat sdf = new SimpleDateFormat(
			"E, d MMMM y H:m:s z", Locale.US);

	public CareerjetJob(Search search) {
		super(search);
		engine = "Careerjet";
	}

	@Override
	public void fill(String key, String text) {
		super.fill(key, text);

		if ("company".equals(key)) {
			company = text;
		} else if ("description".equals(key)) {
			snippet = text;
		} else if ("salary".equals(key)) {
			// Salary is appended to whatever snippet holds at this moment, so it survives only
			// when description was filled first; a later description replaces it.
			if (!TextUtils.isEmpty(text)) {
				snippet += "<p>Salary: " + text + "</p>";
			}
		} else if ("title".equals(key)) {
			title = text;
		} else if ("url".equals(key)) {
			url = text;
			guid = Utils.compress(text);
		} else if ("locations".equals(key)) {
			location.address = text;
		} else if ("date".equals(key)) {
			try {
				postDate = sdf.parse(text);
			} catch (ParseException e) {
				Log.w(TAG, "Failed to fill", e);
				postDate = new Date();
			}
		}
	}

}
