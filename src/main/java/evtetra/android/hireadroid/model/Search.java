/*
 * Describes one saved job search: keywords plus a Location, with paging counters, execution stats
 * and flags. getGuid derives and caches a URI-encoded key from the keywords and location, and
 * toContentValues writes it next to the location's own columns. toString and toAdQuery build
 * display text and ad-query text from the same fields. copy makes a partial copy that shares the
 * Location.
 */
package evtetra.android.hireadroid.model;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import evtetra.android.hireadroid.utils.Utils;

import java.util.Date;

public class Search implements ContentConvertible {

    private static final long serialVersionUID = -4447188140378639518L;

    /**
     * Each action string is the class name plus a suffix, e.g.
     * "evtetra.android.hireadroid.model.Search/DELETE".
     */
    public static final String DELETE_ACTION = Search.class.getName() + "/"
            + "DELETE";
    public static final String POPULATE_ACTION = Search.class.getName() + "/"
            + "POPULATE";
    public static final String SEARCH_ACTION = Search.class.getName() + "/"
            + "SEARCH";
    public static final String NOTIFY_ACTION = Search.class.getName() + "/"
            + "NOTIFY";

    /**
     * Each instance gets its own Location unless the two-argument constructor passes one in.
     * toContentValues, toString and toAdQuery use it without a null check.
     */
    public Location location = new Location();
    public String guid;
    public boolean hide;
    public String keywords;
    public String craigsUrl = "";
    public int pages;
    public int total;
    public int page;
    public Date lastExec;
    public boolean notify;
    public int numExecs;

    public Search() {
    }

    public Search(String keywords, Location location) {
        this.keywords = keywords;
        this.location = location;
    }

    /**
     * Built once and cached in guid, so later edits to keywords or location leave the key
     * unchanged until guid is cleared. The pieces are the keywords and the country, then the
     * postal code plus radius, or the address plus radius when the postal call returns false. With
     * keywords "nurse", a country that prints as US, postal "02139" and radius 20, the raw key is
     * "nurse-US-02139-20" before Uri.encode escapes characters such as spaces.
     */
    public final String getGuid() {
        if (TextUtils.isEmpty(guid)) {
            StringBuilder sb = new StringBuilder();
            Utils.appendIfNotEmpty(sb, keywords);
            if (location != null) {
                sb.append('-').append(location.country).append('-');
                if (Utils.appendIfNotEmpty(sb, location.postal))
                    sb.append('-').append(location.radius);
                else if (Utils.appendIfNotEmpty(sb, location.address))
                    sb.append('-').append(location.radius);
            }
            guid = Uri.encode(sb.toString());
        }
        return guid;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("guid", getGuid());
        values.put("keywords", keywords);
        // last_exec is stamped with the current time, not taken from the lastExec field; pages,
        // total and page are not written.
        values.put("last_exec", new Date().getTime());
        values.put("execs", numExecs);
        values.put("hide", hide ? 1 : 0);
        values.put("notify", notify ? 1 : 0);
        values.put("craigs_url", craigsUrl);
        values.putAll(location.toContentValues());
        return values;
    }

    @Override
    public String toString() {
        String locStr = location.toString();
        if (!TextUtils.isEmpty(locStr)) locStr = "@" + locStr;
        return TextUtils.isEmpty(keywords) ?
                "Any job" :
                keywords + locStr;
    }

    /**
     * Only guid, hide, keywords, lastExec and location are copied; the rest keep their defaults
     * (craigsUrl "", notify false, counters 0). The Location is the same object, so changing it
     * through the copy also changes this search.
     */
    public Search copy() {
        final Search s = new Search();
        s.guid = guid;
        s.hide = hide;
        s.keywords = keywords;
        s.lastExec = lastExec;
        s.location = location;
        return s;
    }

    /**
     * Builds an ad network query from the location address and the keywords.
     *
     * @return query string ending with " jobs"
     */
    public String toAdQuery() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(location.address)) {
            sb.append(location.address).append(' ');
        }
        if (Utils.isNotEmpty(keywords))
            sb.append(Utils.stripAllTokens(keywords));
        // Address "Boston,MA" and keywords "java" give "Boston,MA java jobs" if stripAllTokens
        // leaves "java" unchanged; with neither set the result is " jobs".
        sb.append(" jobs");
        return sb.toString();
    }
}
