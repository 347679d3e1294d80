/*
 * Builds and runs requests against the JobServe jobs service from a Search, after the constructor
 * sets type, title resource, result parser and page size. initUrl fills the CORE_URL placeholders
 * through Utils.replaceOrDelete. It uses the three-letter country code, the postal code or
 * address, the cleaned keywords, the page, a radius snapped to fixed steps by getRadius and a sort
 * order. runSearch normalises the page before building the URL, then sends it through httpManager
 * with a JSON content-type header.
 */
package evtetra.android.hireadroid.engine;

import android.net.Uri;
import android.text.TextUtils;

import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.engine.parsers.JobServeResultParser;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.search.SearchCallback;
import evtetra.android.hireadroid.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public class JobServeEngine extends SearchEngine {

	public static final String TYPE = "JobServe";
	public static final int MAX_ITEMS = 20;

	private static final String AUTH_TOKEN = "YOUR_JOBSERVE_TOKEN";
	/**
	 * PageSize=20 in this URL matches MAX_ITEMS.
	 */
	private static final String CORE_URL = "http://services.jobserve.com/Jobs?Page={PAGE}&PageSize=20&Skills={KEYWORD}&Locations[0][Country]={COUNTRY}"
			+ "&Locations[0][Text]={LOCATION}&MaxDistance={RADIUS}&SortOrder={ORDER_BY}&Token=" + AUTH_TOKEN;

	public JobServeEngine() {
		type = TYPE;
		title = R.string.title_jobserve;
		parser = new JobServeResultParser();
		maxItems = MAX_ITEMS;
	}

	@Override
	protected String initUrl(Search search) {
		String url = CORE_URL;
		url = Utils.replaceOrDelete(url, search.location.country.iso3, "{COUNTRY}", "&Locations[0][Country]={COUNTRY}");
		url = Utils.replaceOrDelete(url, Uri.encode(TextUtils.isEmpty(search.location.postal) ? search.location.address : search.location.postal),
				"{LOCATION}", "&Locations[0][Text]={LOCATION}");
		url = Utils.replaceOrDelete(url, parseSpecial(search.keywords), "{KEYWORD}", "&Skills={KEYWORD}");
		// The fragment has no leading ampersand because Page is the first parameter after the
		// question mark.
		url = Utils.replaceOrDelete(url, Integer.toString(search.page), "{PAGE}", "Page={PAGE}");
		// getRadius is reached only for a positive radius; otherwise null is passed.
		url = Utils.replaceOrDelete(url, search.location.radius > 0 ? getRadius(search) : null, "{RADIUS}", "&MaxDistance={RADIUS}");
		url = Utils.replaceOrDelete(url, getSortBy() == 0 ? "EXPLORER_DATE_DESC" : "OVERALL_SCORE_DESC", "{ORDER_BY}",
				"&SortOrder={ORDER_BY}");
		return url;
	}

	@Override
	public int getPageStartId() {
		return 1;
	}

	@Override
	protected String parseSpecial(String str) {

		String temp = stripOutMatches(str, QUOTES_REG);
		temp = stripOutMatches(temp, DBL_QUOTES_REG);
		temp = stripOutMatches(temp, TITLE_REG);
		temp = stripOutMatches(temp, COMPANY_REG);

		temp = stripOutMatches(temp, Pattern.compile("AND"), true);
		temp = stripOutMatches(temp, Pattern.compile("OR"), true);
		temp = stripOutMatches(temp, Pattern.compile("NOT"), true);

		return Uri.encode(temp);
	}

	@Override
	public void runSearch(Search search, SearchCallback callback) throws MalformedURLException {
		this.search = search;
		// Page 0 is rewritten to 1 on the caller's own Search object, before initUrl reads it.
		if (search.page == 0) {
			search.page = getPageStartId();
		}
		// The header array holds a single name-value pair that declares the Content-Type as JSON.
		httpManager.executeSearch(new URL(initUrl(search)), search, type, callback, parser, new String[][] { { "Content-Type", "application/json" } });
	}

	// Maps the radius onto the distance steps the service accepts
	private String getRadius(Search search) {
		// Steps: 1 to 3 gives 1, up to 7 gives 5, up to 11 gives 10, up to 19 gives 15, up to 31
		// gives 25, up to 61 gives 50, up to 74 gives 75, and anything above gives 100. For
		// example, a radius of 45 becomes 50.
		int rad = 1;
		if (search.location.radius <= 3) {
			rad = 1;
		} else if (search.location.radius <= 7) {
			rad = 5;
		} else if (search.location.radius > 7 && search.location.radius <= 11) {
			rad = 10;
		} else if (search.location.radius > 11 && search.location.radius <= 19) {
			rad = 15;
		} else if (search.location.radius > 19 && search.location.radius <= 31) {
			rad = 25;
		} else if (search.location.radius > 31 && search.location.radius <= 61) {
			rad = 50;
		} else if (search.location.radius > 61 && search.location.radius <= 74) {
			rad = 75;
		} else if (search.location.radius > 74) {
			rad = 100;
		}
		return Integer.toString(rad);
	}

}
