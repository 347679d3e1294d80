/*
 * Turns a Search into a Monster RSS query URL for MonsterResultParser. Pages count from 1 and no
 * sort parameter is sent. Keywords are cleaned by the GitHub engine's rules, fetched from the
 * application, so the two engines treat quotes, title:() and company:() alike.
 */
package evtetra.android.hireadroid.engine;

import android.net.Uri;
import android.text.TextUtils;

import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.engine.parsers.MonsterResultParser;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

/**
 * Builds Monster RSS queries; pages count from 1. Results are not sortable.
 */
public class MonsterEngine extends SearchEngine {

	public static final String TYPE = "Monster";
	public static final int MAX_ITEMS = 25;

	/**
	 * pp=25 must stay equal to MAX_ITEMS.
	 */
	private static final String CORE_URL = "http://rss.jobsearch.monster.com/rssquery.ashx?q={KEYWORD}&where={LOCATION}&rad={RADIUS}&cy={COUNTRY}&page={PAGE}&pp=25";

	public MonsterEngine() {
		type = TYPE;
		title = R.string.title_monster;
		parser = new MonsterResultParser();
		maxItems = MAX_ITEMS;
	}

	@Override
	protected String initUrl(Search search) {
		String url = CORE_URL;
		// This segment has no leading '&' because q is the first parameter after '?'.
		url = Utils.replaceOrDelete(url, parseSpecial(search.keywords), "{KEYWORD}", "q={KEYWORD}");
		// The location is the postal code when one is set, else the address; either is
		// URL-encoded.
		url = Utils.replaceOrDelete(url, Uri.encode(TextUtils.isEmpty(search.location.postal) ? search.location.address : search.location.postal),
				"{LOCATION}", "&where={LOCATION}");
		url = Utils.replaceOrDelete(url, search.location.radius > 0 ? Integer.toString(search.location.radius) : null, "{RADIUS}", "&rad={RADIUS}");
		url = Utils.replaceOrDelete(url, search.location.country.toString().toLowerCase(), "{COUNTRY}", "&cy={COUNTRY}");
		// search.page goes out unchanged because the feed's pages count from 1, the same as
		// getPageStartId.
		return Utils.replaceOrDelete(url, Integer.toString(search.page), "{PAGE}", "&page={PAGE}");
	}

	@Override
	protected String parseSpecial(String str) {
		// Monster takes the keywords as GitHub does: quotes, title:() and company:() keep their
		// text, AND, OR and NOT are dropped.
		return instanceOf(context, GitHubEngine.TYPE).parseSpecial(str);
	}

	@Override
	public int getPageStartId() {
		return 1;
	}
}
