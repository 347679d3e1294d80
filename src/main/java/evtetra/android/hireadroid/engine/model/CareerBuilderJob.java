/*
 * Turns CareerBuilder result fields into a Job: fill stores each recognized key in the inherited
 * Job fields, while employment type and pay are parked in their own fields and appended to snippet
 * as HTML paragraphs only when onJobCreated runs.
 */
package evtetra.android.hireadroid.engine.model;

import android.text.TextUtils;
import android.util.Log;

import evtetra.android.hireadroid.model.Search;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CareerBuilderJob extends Job {
	private static final long serialVersionUID = 7550974533528428004L;
	private static final String TAG = CareerBuilderJob.class.getSimpleName();

	protected static final SimpleDateFormat sdf = new SimpleDateFormat(
			"M/d/y", Locale.US);
	/**
	 * Transient, so Java serialization skips them; they matter only until onJobCreated has folded
	 * them into snippet.
	 */
	private transient String employmentType;
	private transient String pay;

	public CareerBuilderJob(Search search) {
		super(search);
		engine = "CareerBuilder";
	}

	@Override
	public void fill(String key, String text) {
		super.fill(key, text);

		if ("Company".equals(key)) {
			company = text;
		} else if ("DescriptionTeaser".equals(key)) {
			snippet = text;
		} else if ("JobTitle".equals(key)) {
			title = text;
		} else if ("JobDetailsURL".equals(key)) {
			url = text;
		} else if ("DID".equals(key)) {
			guid = text;
		} else if ("EmploymentType".equals(key)) {
			employmentType = text;
		} else if ("Pay".equals(key)) {
			pay = text;
		} else if ("Location".equals(key)) {
			location.address = text;
		} else if ("PostedDate".equals(key)) {
			try {
				// M/d/y accepts one- or two-digit month and day; unparsable text falls back to the
				// current time.
				postDate = sdf.parse(text);
			} catch (ParseException e) {
				Log.w(TAG, "Failed while filling", e);
				postDate = new Date();
			}
		}
	}

	@Override
	public void onJobCreated() {
		if (!TextUtils.isEmpty(employmentType)) {
			snippet += "<p>Employment type: " + employmentType + "</p>";
		}
		// A pay of N/A in any letter case is treated as absent and not shown.
		if (!TextUtils.isEmpty(pay) && !"N/A".equalsIgnoreCase(pay)) {
			snippet += "<p>Pay: " + pay + "</p>";
		}
	}

}
