/*
 * Builds the request URL for the Indeed job-search API from a Search, after the constructor sets
 * type, title resource, result parser and page size for the SearchEngine base. initUrl checks the
 * country against supportedCountries, then fills each CORE_URL placeholder through
 * Utils.replaceOrDelete. The values include the device IP, a page offset, the lowercase country
 * code, the user agent from CacheManager and a sort order. Page numbers start at 1.
 */
package evtetra.android.hireadroid.engine;

import android.net.Uri;
import android.text.TextUtils;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.engine.parsers.IndeedResultParser;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.CacheManager;
import evtetra.android.hireadroid.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class IndeedEngine extends SearchEngine {

	public static final String TYPE = "Indeed";
	public static final int MAX_ITEMS = 20;

	private static final String CORE_URL = "http://api.indeed.com/ads/apisearch?publisher=YOUR_PUBLISHER_ID&q={KEYWORD}&l={LOCATION}&sort={ORDER_BY}&radius={RADIUS}&st=&jt=&start={START}&limit=20&fromage=30&co={COUNTRY}&chnl=hireadroid&userip={IP}&useragent={AGENT}&v=2";

	/**
	 * Countries the API accepts as a location; for any other country, the location is folded into
	 * the keyword text instead.
	 */
	private static List<Country> supportedCountries = Arrays.asList(Country.US, Country.AR, Country.AU, Country.AT,
			Country.BH, Country.BE, Country.BR, Country.CA, Country.CL, Country.CN, Country.CO, Country.CZ,
			Country.DK, Country.FI, Country.FR, Country.DE, Country.GR, Country.HK, Country.HU, Country.IN,
			Country.ID, Country.IE, Country.IL, Country.IT, Country.JP, Country.KR, Country.KW, Country.LU,
			Country.MY, Country.MX, Country.NL, Country.NZ, Country.NO, Country.OM, Country.PK, Country.PE,
			Country.PH, Country.PL, Country.PT, Country.QA, Country.RO, Country.RU, Country.SA, Country.SG,
			Country.ZA, Country.ES, Country.SE, Country.CH, Country.TW, Country.TR, Country.AE, Country.GB, Country.VE);

	public IndeedEngine() {
		type = TYPE;
		title = R.string.title_indeed;
		parser = new IndeedResultParser();
		maxItems = MAX_ITEMS;
	}

	@Override
	protected String initUrl(Search search) {

		// loc stays null for unsupported countries, so the location value passed to
		// replaceOrDelete below is null in that case.
		String loc = null;
		String keys;
		if (supportedCountries.contains(search.location.country)) {
			keys = search.keywords;
			loc = TextUtils.isEmpty(search.location.postal) ? search.location.address : search.location.postal;
			loc = Uri.encode(loc);
		} else {
			// too bad - bundle all search criteria into keywords
			keys = search.keywords + " " + search.location.country.fullName + " " + search.location.address;
		}

		// Insert parameters into URL
		String url = Utils.replaceOrDelete(CORE_URL, Utils.getIpAddress(), "{IP}", "&userip={IP}");
		// The offset counts pages from getPageStartId (page 0 counts as the first), e.g. page 3
		// gives start=40; MAX_ITEMS must match limit=20 in CORE_URL.
		url = Utils.replaceOrDelete(url, Integer.toString(Math.max(search.page - getPageStartId(), 0) * MAX_ITEMS), "{START}", "&start={START}");
		url = Utils.replaceOrDelete(url, search.location.country.toString().toLowerCase(), "{COUNTRY}", "&co={COUNTRY}");
		url = Utils.replaceOrDelete(url, loc, "{LOCATION}", "&l={LOCATION}");
		// A radius of 0 or less passes null instead of a number.
		url = Utils.replaceOrDelete(url, search.location.radius > 0 ? Integer.toString(search.location.radius) : null,
				"{RADIUS}", "&radius={RADIUS}");
		url = Utils.replaceOrDelete(url, Uri.encode(keys), "{KEYWORD}", "&q={KEYWORD}");

		// Pass the User-Agent as a parameter
		url = Utils.replaceOrDelete(url, Uri.encode(CacheManager.instanceOf(context).getUserAgent()), "{AGENT}",
				"&useragent={AGENT}");

		// A sort setting of 0 sorts by date; any other value sorts by relevance.
		return Utils.replaceOrDelete(url, getSortBy() == 0 ? "date" : "relevance", "{ORDER_BY}", "&sort={ORDER_BY}");
	}

	@Override
	public int getPageStartId() {
		return 1;
	}
}
