/*
 * Turns a Search into an NrdGov XML query URL for NrdGovResultParser, with keywords, location,
 * radius, page and sort but no country. Pages count from 1, so search.page is sent as it is, and
 * 25 jobs make a page.
 */
package evtetra.android.hireadroid.engine;

import android.net.Uri;
import android.text.TextUtils;

import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.engine.parsers.NrdGovResultParser;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

/**
 * Builds NrdGov job queries (US jobs, so no country is sent); pages count from 1.
 */
public class NrdGovEngine extends SearchEngine {

	public static final String TYPE = "NrdGov";
	public static final int MAX_ITEMS = 25;

	/**
	 * per_page=25 must stay equal to MAX_ITEMS.
	 */
	private static final String CORE_URL = "http://www.nrd.gov/jobs/search.xml?keywords={KEYWORD}&location={LOCATION}&radius={RADIUS}&page={PAGE}&per_page=25&sort={SORTBY}";

	public NrdGovEngine() {
		type = TYPE;
		title = R.string.title_nrdgov;
		parser = new NrdGovResultParser();
		// hasMorePages compares a page's size with maxItems when the parser gives no totals, so it
		// must match per_page.
		maxItems = MAX_ITEMS;
	}

	@Override
	protected String initUrl(Search search) {
		String url = CORE_URL;
		// This segment has no leading '&' because keywords is the first parameter after '?'.
		url = Utils.replaceOrDelete(url, parseSpecial(search.keywords), "{KEYWORD}", "keywords={KEYWORD}");
		// The postal code is preferred; without one, the address is sent, URL-encoded.
		url = Utils.replaceOrDelete(url, Uri.encode(TextUtils.isEmpty(search.location.postal) ? search.location.address : search.location.postal),
				"{LOCATION}", "&location={LOCATION}");
		// A radius of 0 or less is passed as null rather than as '0'.
		url = Utils.replaceOrDelete(url, search.location.radius > 0 ? Integer.toString(search.location.radius) : null, "{RADIUS}", "&radius={RADIUS}");
		url = Utils.replaceOrDelete(url, Integer.toString(search.page), "{PAGE}", "&page={PAGE}");
		// Sort mode 0 sorts by date; any other value by relevance.
		return Utils.replaceOrDelete(url, getSortBy() == 0 ? "date" : "relevance", "{SORTBY}", "&sort={SORTBY}");
	}

	@Override
	public int getPageStartId() {
		return 1;
	}
}
