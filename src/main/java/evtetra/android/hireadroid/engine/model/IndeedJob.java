/*
 * Maps Indeed API result fields into a Job, including the sponsored flag as preferred and a
 * country code. The onmousedown value is held only transiently. onJobCreated extracts a click
 * identifier from it and appends that to url together with a source marker.
 */
package evtetra.android.hireadroid.engine.model;

import android.util.Log;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.model.Search;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndeedJob extends Job {
	private static final long serialVersionUID = -5314171662857009437L;
	private static final String TAG = IndeedJob.class.getSimpleName();

	protected static final SimpleDateFormat sdf = new SimpleDateFormat(
			"E, d MMMM y H:m:s Z", Locale.US);
	private transient String onmousedown;
	/**
	 * The greedy prefix makes this capture the last single-quoted value: "f('a','b')" yields "b".
	 */
	static final Pattern CLICK_PTR = Pattern.compile(".+\\'(.+?)\\'");

	public IndeedJob(Search search) {
		super(search);
		engine = "Indeed";
	}

	@Override
	public void fill(String key, String text) {
		super.fill(key, text);

		if ("company".equals(key)) {
			company = text;
		} else if ("snippet".equals(key)) {
			snippet = text;
		} else if ("country".equals(key)) {
			location.country = Country.valueOf(text);
		} else if ("jobtitle".equals(key)) {
			title = text;
		} else if ("onmousedown".equals(key)) {
			onmousedown = text;
		} else if ("url".equals(key)) {
			url = text;
		} else if ("jobkey".equals(key)) {
			guid = text;
		} else if ("sponsored".equals(key)) {
			// parseBoolean yields true only for "true" in any letter case; any other text,
			// including null, gives false.
			preferred = Boolean.parseBoolean(text);
		} else if ("formattedLocation".equals(key)) {
			location.address = text;
		} else if ("date".equals(key)) {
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
		addClickInfoToUrl();
	}

	/**
	 * Extracts Click info out of the "onmousedown" attribute and adds it to
	 * "url".
	 */
	private void addClickInfoToUrl() {
		// Skipped when either string is null or url already contains &jsa= after position 0, so a
		// repeated call does not append the parameter twice.
		if (onmousedown != null && url != null
				&& url.indexOf("&jsa=") <= 0) {
			// extract click identifier and concatenate it to post url
			Matcher m = CLICK_PTR.matcher(onmousedown);
			if (m.find()) {
				url += "&jsa=" + m.group(1);
			}
			// add source identifier
			if (url.indexOf("&inchal") == -1) {
				url += "&inchal=apiresults";
			}
		}
	}

}
