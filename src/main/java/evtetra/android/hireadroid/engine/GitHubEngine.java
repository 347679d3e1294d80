/*
 * Configures a search engine for the GitHub jobs positions endpoint and builds its request URL
 * from a Search. The constructor sets the type, title resource, result parser and page size that
 * the SearchEngine base reads. initUrl assembles the location, cleans the keywords through
 * parseSpecial and fills each CORE_URL placeholder through Utils.replaceOrDelete. Page numbers
 * start at 0 here, unlike the other engines.
 */
package evtetra.android.hireadroid.engine;

import android.net.Uri;
import android.text.TextUtils;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.engine.parsers.GitHubResultParser;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

import java.util.regex.Pattern;

public class GitHubEngine extends SearchEngine {

	public static final String TYPE = "GitHub";
	public static final int MAX_ITEMS = 50;

	private static final String CORE_URL = "https://jobs.github.com/positions.json?description={QUERY}&page={PAGE}&location={LOCATION}";

	public GitHubEngine() {
		type = TYPE;
		title = R.string.title_github;
		parser = new GitHubResultParser();
		maxItems = MAX_ITEMS;
	}

	@Override
	protected String initUrl(Search search) {
		String url = CORE_URL;

		// A postal code takes precedence over the address; when both are empty, loc stays an empty
		// string rather than null.
		String loc = "";
		if (TextUtils.isEmpty(search.location.postal)) {
			if (!TextUtils.isEmpty(search.location.address)) {
				loc = search.location.address;
			}
		} else {
			loc = search.location.postal;
		}
		// The country is only added to the location when it is not US
		if (!search.location.country.equals(Country.US)) {
			if (TextUtils.isEmpty(loc)) {
				loc = search.location.country.toString();
			} else {
				loc += "," + search.location.country.toString();
			}
		}
		loc = Uri.encode(loc);

		// Insert parameters into URL
		url = Utils.replaceOrDelete(url, loc, "{LOCATION}", "&location={LOCATION}");
		// The fragment to drop has no leading ampersand because description is the first parameter
		// after the question mark.
		url = Utils.replaceOrDelete(url, parseSpecial(search.keywords), "{QUERY}", "description={QUERY}");
		return Utils.replaceOrDelete(url, Integer.toString(search.page), "{PAGE}", "&page={PAGE}");
	}

	@Override
	protected String parseSpecial(String str) {

		// Quoted phrases and title and company matches are removed first, then the words AND, OR
		// and NOT, leaving plain keywords for encoding.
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
	public int getPageStartId() {
		return 0;
	}

}
