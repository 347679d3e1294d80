/*
 * Builds the request URL for the LinkUp search handler from a Search, after the constructor sets
 * type, title resource, result parser and page size. initUrl fills the IP, country, location,
 * keyword, page, radius and sort placeholders through Utils.replaceOrDelete. parseSpecial rewrites
 * quoted phrases and pulls out the company before encoding. Page numbers start at 1.
 */
package evtetra.android.hireadroid.engine;

import android.net.Uri;
import android.text.TextUtils;

import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.engine.parsers.LinkUpResultParser;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

import java.util.regex.Matcher;

public class LinkUpEngine extends SearchEngine {

	public static final String TYPE = "LinkUp";
	public static final int MAX_ITEMS = 20;

	private static final String API_KEY = "YOUR_LINKUP_API_KEY";
	private static final String EMBEDDED_SEARCH_KEY = "YOUR_LINKUP_EMBEDDED_SEARCH_KEY";
	private static final String CORE_URL = "http://www.linkup.com/developers/v-1/search-handler.js?api_key=" + API_KEY
			+ "&embedded_search_key=" + EMBEDDED_SEARCH_KEY
			+ "&orig_ip={IP}&per_page=20&page={PAGE}&country={COUNTRY}&distance={RADIUS}&location={LOCATION}&keyword={KEYWORD}&sort={SORTBY}";

	public LinkUpEngine() {
		type = TYPE;
		title = R.string.title_linkup;
		parser = new LinkUpResultParser();
		maxItems = MAX_ITEMS;
	}

	@Override
	protected String initUrl(Search search) {

		// Insert parameters into URL
		String url = CORE_URL;
		url = Utils.replaceOrDelete(url, Utils.getIpAddress(), "{IP}", "&orig_ip={IP}");
		url = Utils.replaceOrDelete(url, search.location.country.toString(), "{COUNTRY}", "&country={COUNTRY}");
		url = Utils.replaceOrDelete(url, Uri.encode(TextUtils.isEmpty(search.location.postal) ? search.location.address : search.location.postal),
				"{LOCATION}", "&location={LOCATION}");
		url = Utils.replaceOrDelete(url, parseSpecial(search.keywords), "{KEYWORD}", "&keyword={KEYWORD}");
		url = Utils.replaceOrDelete(url, Integer.toString(search.page), "{PAGE}", "&page={PAGE}");
		// A radius of 0 or less passes null instead of a number.
		url = Utils.replaceOrDelete(url, search.location.radius > 0 ? Integer.toString(search.location.radius) : null, "{RADIUS}", "&distance={RADIUS}");
		// A sort setting of 0 selects d; any other value selects r.
		url = Utils.replaceOrDelete(url, getSortBy() == 0 ? "d" : "r", "{SORTBY}", "&sort={SORTBY}");
		return url;

	}

	@Override
	protected String parseSpecial(String str) {
		// Quoted phrases are turned into parenthesized groups
		Matcher m = QUOTES_REG.matcher(str);
		// Each match is replaced everywhere in the string by its inner text in parentheses, so
		// java "senior dev" becomes java (senior dev). The matcher keeps scanning the original
		// text, so replacements do not disturb later finds.
		while (m.find()) {
			str = str.replace(m.group(0), "(" + m.group(1) + ")");
		}

		m = DBL_QUOTES_REG.matcher(str);
		while (m.find()) {
			str = str.replace(m.group(0), "(" + m.group(1) + ")");
		}

		// The company match goes to extractParam with the &company= prefix, and encodeKeywords
		// then encodes the result.
		str = extractParam(str, COMPANY_REG, "&company=");
		return encodeKeywords(str);
	}

	@Override
	public int getPageStartId() {
		return 1;
	}
}
