/*
 * Checks the request URL each search engine builds with initUrl from a Search's keywords,
 * location, radius, page and sort setting. Each engine is taken from SearchEngine.instanceOf by
 * its tag, and the search helper sets all the fields that feed the URL. Where part of a URL
 * changes from call to call, such as the OAuth fields or the device address, only single
 * parameters are read with param and checked, not the whole string.
 */
package evtetra.android.hireadroid.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Request URLs each engine builds from a Search.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineUrlTest {

    @Test
    public void gitHubPrefersPostalAndAddsNonUsCountry() {
        SearchEngine e = engine("GitHub");
        assertEquals("https://jobs.github.com/positions.json?description=java%20android&page=0&location=New%20York",
                e.initUrl(search("'java' AND android", Country.US, "New York", "", 20, 0)));
        // A postal code, when set, is used as the location instead of the address.
        assertEquals("10001", param(e.initUrl(search("java", Country.US, "New York", "10001", 20, 0)), "location"));
        String gb = e.initUrl(search("java", Country.GB, "London", "", 20, 2));
        // For a non-US country the code is appended after a comma, encoded: London,GB becomes
        // "London%2CGB".
        assertEquals("London%2CGB", param(gb, "location"));
        assertEquals("2", param(gb, "page"));
        assertEquals("GB", param(e.initUrl(search("java", Country.GB, "", "", 20, 0)), "location"));
        // With no address and country US the location is empty, while GB alone gives "GB".
        assertEquals("", param(e.initUrl(search("java", Country.US, "", "", 20, 0)), "location"));
    }

    @Test
    public void indeedSendsLocationSeparatelyForSupportedCountries() {
        SearchEngine e = engine("Indeed");
        String url = e.initUrl(search("java dev", Country.US, "New York", "", 25, 1));
        assertTrue(url, url.startsWith("http://api.indeed.com/ads/apisearch?publisher=YOUR_PUBLISHER_ID&q=java%20dev&l=New%20York&sort=date&radius=25&"));
        // start counts rows before the page, 20 per page: page 1 gives 0 and page 2 gives 20.
        assertEquals("0", param(url, "start"));
        assertEquals("us", param(url, "co"));
        assertEquals("20", param(url, "limit"));

        e.setSortBy(1);
        url = e.initUrl(search("java", Country.US, "New York", "10001", 0, 2));
        assertEquals("10001", param(url, "l"));
        assertEquals("20", param(url, "start"));
        // A radius of 0 leaves radius empty; sort value 1 gives relevance, and the default gives
        // date.
        assertEquals("", param(url, "radius"));
        assertEquals("relevance", param(url, "sort"));
    }

    @Test
    public void indeedBundlesUnsupportedCountryIntoKeywords() {
        String url = engine("Indeed").initUrl(search("java", Country.EG, "Cairo", "", 20, 1));
        // For this country the country name and the address are added to the keywords instead, l
        // is left empty, and co still carries the lower-case code.
        assertEquals("java%20Egypt%20Cairo", param(url, "q"));
        assertEquals("", param(url, "l"));
        assertEquals("eg", param(url, "co"));
    }

    @Test
    public void jobServeUrl() {
        SearchEngine e = engine("JobServe");
        assertEquals("http://services.jobserve.com/Jobs?Page=1&PageSize=20&Skills=java%20dev&Locations[0][Country]=GBR"
                        + "&Locations[0][Text]=London&MaxDistance=25&SortOrder=EXPLORER_DATE_DESC&Token=YOUR_JOBSERVE_TOKEN",
                e.initUrl(search("\"java\" OR title:(dev)", Country.GB, "London", "", 30, 1)));
        e.setSortBy(1);
        String url = e.initUrl(search("java", Country.GB, "London", "EC1A", 30, 2));
        assertEquals("EC1A", param(url, "Locations[0][Text]"));
        assertEquals("2", param(url, "Page"));
        // Sort value 1 gives OVERALL_SCORE_DESC, and the default gives EXPLORER_DATE_DESC.
        assertEquals("OVERALL_SCORE_DESC", param(url, "SortOrder"));
    }

    @Test
    public void jobServeSnapsRadiusToItsSteps() {
        SearchEngine e = engine("JobServe");
        // Pairs of radius given and MaxDistance sent: up to 3 gives 1, 4 to 7 gives 5, 8 to 11
        // gives 10, 12 to 19 gives 15, 20 to 31 gives 25, 32 to 61 gives 50, 62 to 74 gives 75,
        // and 75 or more gives 100.
        int[][] steps = { { 3, 1 }, { 4, 5 }, { 7, 5 }, { 8, 10 }, { 11, 10 }, { 12, 15 }, { 19, 15 }, { 20, 25 },
                { 31, 25 }, { 32, 50 }, { 61, 50 }, { 62, 75 }, { 74, 75 }, { 75, 100 }, { 500, 100 } };
        for (int[] step : steps) {
            assertEquals("radius " + step[0], Integer.toString(step[1]),
                    param(e.initUrl(search("java", Country.GB, "London", "", step[0], 1)), "MaxDistance"));
        }
        // A radius of 0 sends no distance value.
        assertEquals("", param(e.initUrl(search("java", Country.GB, "London", "", 0, 1)), "MaxDistance"));
    }

    @Test
    public void linkUpUrl() {
        SearchEngine e = engine("LinkUp");
        // orig_ip carries the device address from ip(); the default sort is d.
        assertEquals("http://www.linkup.com/developers/v-1/search-handler.js?api_key=YOUR_LINKUP_API_KEY"
                        + "&embedded_search_key=YOUR_LINKUP_EMBEDDED_SEARCH_KEY&orig_ip=" + ip()
                        + "&per_page=20&page=1&country=GB&distance=20&location=London&keyword=java&sort=d",
                e.initUrl(search("java", Country.GB, "London", "", 20, 1)));
        e.setSortBy(1);
        String url = e.initUrl(search("java", Country.US, "Boston", "02110", 0, 3));
        assertEquals("02110", param(url, "location"));
        assertEquals("", param(url, "distance"));
        assertEquals("3", param(url, "page"));
        // Sort value 1 gives r; the postal code replaces the address, and radius 0 leaves distance
        // empty.
        assertEquals("r", param(url, "sort"));
    }

    @Test
    public void linkedInUrlIsSignedInItsQueryString() {
        SearchEngine e = engine("LinkedIn");
        String url = e.initUrl(search("java dev", Country.GB, "London", "EC1A", 20, 2));
        assertTrue(url, url.startsWith("https://api.linkedin.com/v1/job-search:(jobs:(id,posting-date,company:(name),position:(title),"
                + "site-job-url,location-description,description-snippet))?keywords=java%20dev&country-code=gb&postal-code=EC1A"
                + "&distance=20&start=20&count=20&sort=DD&format=json&"));
        assertEquals("YOUR_LINKEDIN_API_KEY", param(url, "oauth_consumer_key"));
        assertEquals("HMAC-SHA1", param(url, "oauth_signature_method"));
        // The signature, timestamp and nonce change on every call, so only their presence is
        // checked.
        assertNotNull(param(url, "oauth_signature"));
        assertNotNull(param(url, "oauth_timestamp"));
        assertNotNull(param(url, "oauth_nonce"));

        e.setSortBy(1);
        url = e.initUrl(search("java", Country.US, "Boston", "", 0, 0));
        // With no postal code, postal-code is empty even though an address is set; sort value 1
        // gives R instead of DD.
        assertEquals("", param(url, "postal-code"));
        assertEquals("", param(url, "distance"));
        assertEquals("0", param(url, "start"));
        assertEquals("R", param(url, "sort"));
    }

    @Test
    public void monsterUrl() {
        SearchEngine e = engine("Monster");
        assertEquals("http://rss.jobsearch.monster.com/rssquery.ashx?q=java%20android&where=Boston&rad=20&cy=us&page=1&pp=25",
                e.initUrl(search("java AND 'android'", Country.US, "Boston", "", 20, 1)));
        // The postal code replaces the address in where, radius 0 leaves rad empty, and pp stays
        // 25.
        assertEquals("http://rss.jobsearch.monster.com/rssquery.ashx?q=java&where=EC1A&rad=&cy=gb&page=2&pp=25",
                e.initUrl(search("java", Country.GB, "London", "EC1A", 0, 2)));
    }

    @Test
    public void nrdGovUrl() {
        SearchEngine e = engine("NrdGov");
        assertEquals("http://www.nrd.gov/jobs/search.xml?keywords=java%20dev&location=Boston&radius=20&page=1&per_page=25&sort=date",
                e.initUrl(search("java dev", Country.US, "Boston", "", 20, 1)));
        e.setSortBy(1);
        // Sort value 1 gives relevance; otherwise it works like the others: postal over address,
        // and an empty radius for 0.
        assertEquals("http://www.nrd.gov/jobs/search.xml?keywords=java&location=02110&radius=&page=2&per_page=25&sort=relevance",
                e.initUrl(search("java", Country.US, "Boston", "02110", 0, 2)));
    }

    @Test
    public void simplyHiredUrl() {
        SearchEngine e = engine("SimplyHired");
        // The device address is read the same way ip() reads it, so the expected tail matches
        // whatever address the machine running the test reports.
        String tail = "?pshid=YOUR_PUBLISHER_ID&ssty=2&cflg=r&clip=" + ip();
        assertEquals("http://api.simplyhired.com/a/jobs-api/xml-v2/q-java%20dev/l-New%20York/mi-20/ws-20/pn-1/sb-dd" + tail,
                e.initUrl(search("java dev", Country.US, "New York", "", 20, 1)));
        e.setSortBy(1);
        // Radius 0 leaves mi- empty, and sort value 1 turns sb-dd into sb-rd.
        assertEquals("http://api.simplyhired.com/a/jobs-api/xml-v2/q-java/l-10001/mi-/ws-20/pn-2/sb-rd" + tail,
                e.initUrl(search("java", Country.US, "New York", "10001", 0, 2)));
    }

    static SearchEngine engine(String tag) {
        return SearchEngine.instanceOf(RuntimeEnvironment.getApplication(), tag);
    }

    private static Search search(String keywords, Country country, String address, String postal, int radius, int page) {
        Location loc = new Location(country);
        loc.address = address;
        loc.postal = postal;
        loc.radius = radius;
        Search s = new Search(keywords, loc);
        s.page = page;
        return s;
    }

    /** The raw (still encoded) value of a query parameter, or null when absent. */
    private static String param(String url, String name) {
        // Splits only what follows the first '?', and returns the first parameter whose name
        // matches.
        for (String p : url.substring(url.indexOf('?') + 1).split("&")) {
            int eq = p.indexOf('=');
            if (p.substring(0, eq).equals(name)) {
                return p.substring(eq + 1);
            }
        }
        return null;
    }

    private static String ip() {
        String ip = Utils.getIpAddress();
        // A null or empty address becomes "", which is what the expected URLs put after orig_ip=
        // and clip=.
        return Utils.isEmpty(ip) ? "" : ip;
    }
}
