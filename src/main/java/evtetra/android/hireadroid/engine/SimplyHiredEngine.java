/*
 * Turns a Search into a SimplyHired XML API URL for SimplyHiredResultParser. Each criterion is a
 * path segment such as /q-..., and only the publisher fields and the client IP ride in the query
 * string. Pages count from 1 and are sent as search.page.
 */
package evtetra.android.hireadroid.engine;

import android.net.Uri;
import android.text.TextUtils;

import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.engine.parsers.SimplyHiredResultParser;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

/**
 * Builds SimplyHired XML API queries, whose criteria are path segments; pages count from 1.
 */
public class SimplyHiredEngine extends SearchEngine {

	public static final String TYPE = "SimplyHired";
	public static final int MAX_ITEMS = 20;

	/**
	 * ws-20 (window size) must stay equal to MAX_ITEMS.
	 */
	private static final String CORE_URL = "http://api.simplyhired.com/a/jobs-api/xml-v2/q-{KEYWORD}/l-{LOCATION}/mi-{RADIUS}/ws-20/pn-{PAGE}/sb-{SORTBY}"
			+ "?pshid=YOUR_PUBLISHER_ID&ssty=2&cflg=r&clip={IP}";

	public SimplyHiredEngine() {
		type = TYPE;
		title = R.string.title_simplyhired;
		parser = new SimplyHiredResultParser();
		maxItems = MAX_ITEMS;
	}

	@Override
	protected String initUrl(Search search) {
		String url = CORE_URL;
		// Segments start with '/', the path separator, in the way the query-string engines start
		// theirs with '&'.
		url = Utils.replaceOrDelete(url, parseSpecial(search.keywords), "{KEYWORD}", "/q-{KEYWORD}");
		// The postal code comes first, else the address, URL-encoded into the l- segment.
		url = Utils.replaceOrDelete(url, Uri.encode(TextUtils.isEmpty(search.location.postal) ? search.location.address : search.location.postal),
				"{LOCATION}", "/l-{LOCATION}");
		url = Utils.replaceOrDelete(url, search.location.radius > 0 ? Integer.toString(search.location.radius) : null, "{RADIUS}", "/mi-{RADIUS}");
		url = Utils.replaceOrDelete(url, Integer.toString(search.page), "{PAGE}", "/pn-{PAGE}");
		// Sort mode 0 sorts by date descending ("dd"); any other value by relevance ("rd").
		url = Utils.replaceOrDelete(url, getSortBy() == 0 ? "dd" : "rd", "{SORTBY}", "/sb-{SORTBY}");
		// The device's IP address, from Utils.getIpAddress, is sent as clip.
		return Utils.replaceOrDelete(url, Utils.getIpAddress(), "{IP}", "&clip={IP}");
	}

	@Override
	public int getPageStartId() {
		return 1;
	}
}
