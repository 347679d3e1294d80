/*
 * Turns a Search into a request URL through the subclass's initUrl, and passes it with the
 * subclass's parser and tag to HttpManager, which calls back with the parsed jobs. Engines are
 * found by tag through instanceOf, built by reflection and cached in the application. Each tag
 * therefore has one shared instance, whose context and httpManager are set there. The helpers
 * below rewrite keyword strings: stripOutMatches and extractParam use the JobrioConstants
 * patterns, and encodeKeywords URL-encodes the free text while leaving appended parameters alone.
 */
package evtetra.android.hireadroid.engine;

import android.content.Context;
import android.net.Uri;

import evtetra.android.hireadroid.JobrioConstants;
import evtetra.android.hireadroid.JobrioException;
import evtetra.android.hireadroid.JobrioSingletons;
import evtetra.android.hireadroid.engine.parsers.ResultParser;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.net.HttpManager;
import evtetra.android.hireadroid.search.SearchCallback;
import evtetra.android.hireadroid.utils.CacheManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the job board engines: builds a request URL from a Search and hands it, with the
 * engine's parser, to HttpManager. One engine per tag lives in the application.
 */
public abstract class SearchEngine implements JobrioConstants {

	/** the tag, e.g. "GitHub"; also the engine name stored with its jobs */
	protected String type;
	/** string resource of the tab title */
	public int title;
	protected ResultParser parser;
	/** jobs per page */
	protected int maxItems;
	protected Context context;
	/** the search last run */
	protected Search search;
	protected HttpManager httpManager;

	/**
	 * The engine of this tag, made on first use from the class "<tag>Engine" of this package and
	 * kept by the application; null when there is no such class.
	 */
	public static SearchEngine instanceOf(Context ctx, String tag) {
		// The application class must implement JobrioSingletons, or this cast fails.
		final JobrioSingletons app = (JobrioSingletons) ctx.getApplicationContext();
		SearchEngine engine = app.getEngine(tag);
		if (engine == null) {
			try {
				// E.g. tag 'Monster' loads evtetra.android.hireadroid.engine.MonsterEngine through
				// its public no-argument constructor.
				engine = (SearchEngine) Class.forName(SearchEngine.class.getPackage().getName() + "." + tag + "Engine")
						.getConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				// An unknown tag caches nothing, so each later call tries the lookup again.
				return null;
			} catch (Exception e) {
				// Any other failure, such as a missing public no-argument constructor or a class
				// that is not a SearchEngine, is rethrown unchecked.
				throw new JobrioException(e);
			}
			// The application context is kept, so a cached engine holds no activity.
			engine.context = ctx.getApplicationContext();
			engine.httpManager = HttpManager.instanceOf(ctx);
			app.putEngine(tag, engine);
		}
		return engine;
	}

	/**
	 * The request URL of the search's current page.
	 */
	protected abstract String initUrl(Search search);

	/**
	 * The URL-encoded keywords as this engine takes them.
	 */
	protected String parseSpecial(String keywords) {
		return encodeKeywords(keywords);
	}

	/**
	 * Number of the first page.
	 */
	public abstract int getPageStartId();

	/**
	 * The user's sort order: 0 by date, 1 by relevance.
	 */
	public int getSortBy() {
		// Each engine has its own key, e.g. 'SORT_BY_Monster'. Without a stored value the order is
		// 0, by date.
		return CacheManager.instanceOf(context).getInt("SORT_BY_" + type, 0);
	}

	public void setSortBy(int sortBy) {
		CacheManager.instanceOf(context).putInt("SORT_BY_" + type, sortBy);
	}

	public int getMaxItems() {
		return maxItems;
	}

	public String getType() {
		return type;
	}

	/**
	 * Requests the search's current page; the callback gets the parsed jobs on the main thread.
	 */
	public void runSearch(Search search, SearchCallback callback) throws MalformedURLException {
		this.search = search;
		// new URL throws MalformedURLException, which goes to the caller.
		httpManager.executeSearch(new URL(initUrl(search)), search, type, callback, parser);
	}

	protected String stripOutMatches(String str, Pattern p) {
		return stripOutMatches(str, p, false);
	}

	/**
	 * Replaces each match of p by its group 1, or with remove set drops it whole; then collapses
	 * spaces and trims. Null gives "".
	 */
	protected String stripOutMatches(String str, Pattern p, boolean remove) {
		if (str == null) {
			return "";
		}
		final Matcher m = p.matcher(str);
		final StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// quoteReplacement keeps a dollar sign or backslash in the group text literal. E.g.
			// "'senior dev' java" with QUOTES_REG gives "senior dev java".
			m.appendReplacement(sb, remove ? "" : Matcher.quoteReplacement(m.group(1)));
		}
		m.appendTail(sb);
		return sb.toString().replaceAll("\\s+", " ").trim();
	}

	/**
	 * Moves each match of p out of the keywords into a parameter: "java company:(Acme)" with
	 * "&company=" gives "java&company=Acme".
	 */
	protected String extractParam(String str, Pattern p, String prefix) {
		final StringBuilder params = new StringBuilder();
		final Matcher m = p.matcher(str);
		while (m.find()) {
			params.append(prefix).append(Uri.encode(m.group(1)));
		}
		// Matches are dropped from the text first, then the parameters are appended after it in
		// match order.
		return stripOutMatches(str, p, true) + params;
	}

	/**
	 * URL-encodes the keywords before the first '&' and keeps the parameters from there on as
	 * they are. Null gives "".
	 */
	protected String encodeKeywords(String str) {
		if (str == null) {
			return "";
		}
		final int idx = str.indexOf('&');
		// E.g. "c++ dev&company=Acme" gives "c%2B%2B%20dev&company=Acme".
		return idx < 0 ? Uri.encode(str.trim()) : Uri.encode(str.substring(0, idx).trim()) + str.substring(idx);
	}
}
