// Stand-in: one server on 127.0.0.1 ports 80 (HTTP) and 443 (HTTPS) for the job boards, the URL shortener and LinkedIn that the app calls.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.server.JobBoard.Posting;
import stubs.server.JobBoard.Query;

/**
 * Answers each engine's search from jobs.json in the format its parser reads; dispatches by the
 * Host header and the path.
 */
final class StandInServer implements HttpHandler {

    private static final Gson GSON = new Gson();

    private final JobBoard board;
    private final LinkedInOAuth oauth = new LinkedInOAuth();

    private StandInServer(JobBoard board) {
        this.board = board;
    }

    /**
     * Binds both ports from a daemon thread, whose daemon state the server's thread takes, so
     * that it does not keep the JVM alive. Reads the system properties standin.data (jobs.json)
     * and standin.keystore (PKCS12, password changeit).
     */
    static void start() throws Exception {
        Exception[] error = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                // Every board's results come from the one local jobs.json file, read when the
                // server starts, rather than from live listings. The same posting therefore shows
                // up on each board, told apart only by the id offset and the board= link
                // parameter.
                StandInServer handler = new StandInServer(new JobBoard(Path.of(System.getProperty("standin.data", "stubs/server/jobs.json"))));
                char[] pw = "changeit".toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(Path.of(System.getProperty("standin.keystore", "target/stubs/standin.p12")))) {
                    ks.load(in, pw);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                InetAddress lo = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
                HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                for (HttpServer s : new HttpServer[] { HttpServer.create(new InetSocketAddress(lo, 80), 0), https }) {
                    s.createContext("/", handler);
                    s.start();
                }
            } catch (Exception e) {
                error[0] = e;
            }
        });
        t.setDaemon(true);
        t.start();
        t.join();
        if (error[0] != null) {
            throw error[0];
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getRawPath(), key = host + path;
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = new HashMap<>();
            for (String[] kv : LinkedInOAuth.form(ex.getRequestURI().getRawQuery())) {
                p.putIfAbsent(kv[0], kv[1]);
            }
            if (key.equals("jobs.github.com/positions.json")) {
                // This stub ignores GitHub Jobs' full_time, lat and long parameters. Only
                // description, location and page narrow or move the results.
                answer(ex, "GitHub", query(p.get("description"), p.get("location"), null, null, false, 50, num(p.get("page"), 0) * 50));
            } else if (key.equals("api.indeed.com/ads/apisearch")) {
                // The format and publisher parameters are never read. The answer is always XML,
                // and no publisher key is checked, unlike Indeed's API, which returns JSON for
                // format=json and requires a publisher id.
                answer(ex, "Indeed", query(p.get("q"), p.get("l"), p.get("co"), p.get("radius"), "relevance".equals(p.get("sort")),
                        num(p.get("limit"), 20), num(p.get("start"), 0)));
            } else if (key.equals("services.jobserve.com/Jobs")) {
                int size = num(p.get("PageSize"), 20);
                answer(ex, "JobServe", query(p.get("Skills"), p.get("Locations[0][Text]"), p.get("Locations[0][Country]"), p.get("MaxDistance"),
                        "OVERALL_SCORE_DESC".equals(p.get("SortOrder")), size, from1(p.get("Page"), size)));
            } else if (key.equals("www.linkup.com/developers/v-1/search-handler.js")) {
                int size = num(p.get("per_page"), 20);
                Query q = query(p.get("keyword"), p.get("location"), p.get("country"), p.get("distance"), "r".equals(p.get("sort")),
                        size, from1(p.get("page"), size));
                q.company = p.get("company");
                answer(ex, "LinkUp", q);
            } else if (key.equals("rss.jobsearch.monster.com/rssquery.ashx")) {
                int size = num(p.get("pp"), 25);
                answer(ex, "Monster", query(p.get("q"), p.get("where"), p.get("cy"), p.get("rad"), false, size, from1(p.get("page"), size)));
            } else if (key.equals("www.nrd.gov/jobs/search.xml")) {
                int size = num(p.get("per_page"), 25);
                answer(ex, "NrdGov", query(p.get("keywords"), p.get("location"), "US", p.get("radius"), "relevance".equals(p.get("sort")),
                        size, from1(p.get("page"), size)));
            } else if (key.startsWith("api.simplyhired.com/a/jobs-api/xml-v2/")) {
                // criteria are path segments: q-, l-, mi-, ws-, pn-, sb-
                Map<String, String> s = new HashMap<>();
                for (String seg : path.split("/")) {
                    if (seg.indexOf('-') > 0) {
                        s.put(seg.substring(0, seg.indexOf('-')), LinkedInOAuth.dec(seg.substring(seg.indexOf('-') + 1)));
                    }
                }
                int size = num(s.get("ws"), 20);
                answer(ex, "SimplyHired", query(s.get("q"), s.get("l"), null, s.get("mi"), "rd".equals(s.get("sb")), size, from1(s.get("pn"), size)));
            } else if (key.startsWith("api.linkedin.com/v1/job-search")) {
                // When the OAuth signature passes, the answer is always JSON. LinkedIn's v1 API
                // answers in XML unless JSON is asked for by a format parameter or header.
                if (oauth.authorized(ex, LinkedInOAuth.params(ex, body))) {
                    answer(ex, "LinkedIn", query(p.get("keywords"), p.get("postal-code"), p.get("country-code"), p.get("distance"),
                            "R".equals(p.get("sort")), num(p.get("count"), 20), num(p.get("start"), 0)));
                } else {
                    send(ex, 401, "application/json", "{\"errorCode\":0,\"message\":\"[unauthorized]\",\"status\":401}");
                }
            } else if (key.equals("api.linkedin.com/uas/oauth/requestToken") || key.equals("api.linkedin.com/uas/oauth/accessToken")) {
                List<String[]> params = LinkedInOAuth.params(ex, body);
                String reply = path.endsWith("requestToken") ? oauth.requestToken(ex, params) : oauth.accessToken(ex, params);
                send(ex, reply == null ? 401 : 200, "text/plain", reply == null ? "oauth_problem=token_rejected" : reply);
            } else if (key.equals("www.linkedin.com/uas/oauth/authorize")) {
                String allow = oauth.approveUrl(p.get("oauth_token"));
                // The authorize page asks for no credentials, unlike LinkedIn's sign-in page. It
                // offers a single Allow link for any request token that approveUrl knows.
                send(ex, allow == null ? 400 : 200, "text/html", allow == null ? "Unknown request token" : "<html><body><h1>Sign in</h1>"
                        + "<p>Allow the application to search jobs for you?</p><a id=\"allow\" href=\"" + allow + "\">Allow</a></body></html>");
            } else if (key.equals("www.linkedin.com/uas/oauth/authorize/submit")) {
                // the approval leads back to the app's callback URL
                String callback = oauth.approve(p.get("oauth_token"));
                if (callback != null) {
                    ex.getResponseHeaders().set("Location", callback);
                }
                send(ex, callback == null ? 400 : 302, "text/plain", callback == null ? "Unknown request token" : "");
            } else if (key.equals("www.googleapis.com/urlshortener/v1/url") && ex.getRequestMethod().equals("POST")) {
                shorten(ex, JsonParser.parseString(body).getAsJsonObject().get("longUrl").getAsString());
            } else {
                send(ex, 404, "text/plain", "Not found: " + key);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Sends the asked page of the jobs that match q in the format of the engine's parser. */
    private void answer(HttpExchange ex, String engine, Query q) throws IOException {
        List<Posting> found = board.search(q), page = JobBoard.page(found, q.offset, q.size);
        JsonArray a = new JsonArray(), sponsored = new JsonArray();
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        switch (engine) {
            case "GitHub": // a JSON array
                for (Posting j : page) {
                    a.add(obj("id", id(j, engine), "pubDate", j.date("EEE MMM dd HH:mm:ss Z yyyy"), "title", j.title, "location", j.place(),
                            "description", j.description, "company", j.company, "url", link(j, engine)));
                }
                send(ex, 200, "application/json", a.toString());
                return;
            case "Indeed": // response with totalresults and results/result
                el(x.append("<response version=\"2\">"), "totalresults", found.size()).append("<results>");
                for (Posting j : page) {
                    el(el(el(el(x.append("<result>"), "jobtitle", j.title), "company", j.company), "country", j.country), "formattedLocation", j.place());
                    el(el(el(x, "date", j.date("EEE, d MMMM yyyy HH:mm:ss Z")), "snippet", j.description), "url", "http://www.indeed.com/viewjob?jk=" + id(j, engine));
                    el(el(el(x, "onmousedown", "indeed_clk(this, '" + id(j, engine) + "');"), "jobkey", id(j, engine)), "sponsored", j.sponsored).append("</result>");
                }
                x.append("</results></response>");
                break;
            case "JobServe": // {"Jobs":[...]}, each with a nested Location
                for (Posting j : page) {
                    a.add(obj("ID", id(j, engine), "Position", j.title, "RecruiterName", j.company, "ShortDescription", j.description, "Permalink", link(j, engine),
                            "DatePosted", j.date("yyyy-MM-dd'T'HH:mm:ss'Z'"),
                            "Location", obj("Country", j.iso3(), "Text", j.place(), "Latitude", j.lat, "Longitude", j.lon)));
                }
                send(ex, 200, "application/json", obj("Jobs", a).toString());
                return;
            case "LinkUp": // totals, then the jobs; sponsored ones under "sponsored_listings"
                for (Posting j : page) {
                    (j.sponsored ? sponsored : a).add(obj("job_hash", id(j, engine), "job_title", j.title, "job_company", j.company,
                            "job_description", j.description, "job_title_link", link(j, engine), "job_location", j.place(), "job_zip", j.postal,
                            "job_date_added", j.date("MMM d, yyyy")));
                }
                send(ex, 200, "application/json", obj("total_jobs", found.size(), "total_pages", (found.size() + q.size - 1) / Math.max(q.size, 1),
                        "page", q.offset / Math.max(q.size, 1) + 1, "sponsored_listings", sponsored, "jobs", a).toString());
                return;
            case "Monster": // RSS 2.0 items, description "City, Region, snippet"
                x.append("<rss version=\"2.0\"><channel><title>Jobs</title>");
                for (Posting j : page) {
                    el(el(el(x.append("<item>"), "title", j.title), "description", j.place() + ", " + j.description), "link", link(j, engine));
                    el(el(x, "guid", link(j, engine)), "pubDate", j.date("EEE, dd MMM yyyy HH:mm:ss Z")).append("</item>");
                }
                x.append("</channel></rss>");
                break;
            case "NrdGov": // jobSearchPosting elements
                x.append("<jobSearchPostings>");
                for (Posting j : page) {
                    el(el(el(x.append("<jobSearchPosting>"), "title", j.title), "description", j.description), "hiringOrganization", j.company);
                    el(el(el(el(x, "addressLocality", j.city), "addressRegion", j.region), "postalCode", j.postal), "url", link(j, engine));
                    el(x, "datePosted", j.date("yyyy-MM-dd'T'HH:mm")).append("</jobSearchPosting>");
                }
                x.append("</jobSearchPostings>");
                break;
            case "SimplyHired": // shrs with rq/tv and rs/r; src holds the company and the jobkey URL
                el(x.append("<shrs><rq>"), "tv", found.size()).append("</rq><rs>");
                for (Posting j : page) {
                    el(x.append("<r>"), "jt", j.title).append("<src url=\"http://www.simplyhired.com/a/job-details/view/jobkey-").append(id(j, engine))
                            .append("/\">").append(esc(j.company)).append("</src>");
                    el(el(el(el(el(x, "ty", j.sponsored ? "sponsored" : "organic"), "loc", j.place()), "country", j.country),
                            "dp", j.date("yyyy-MM-dd'T'HH:mm:ss'Z'")), "e", j.description).append("</r>");
                }
                x.append("</rs></shrs>");
                break;
            default: // LinkedIn: {"jobs":{"_total":N,"values":[...]}}
                for (Posting j : page) {
                    int[] ymd = Arrays.stream(j.date("yyyy-M-d").split("-")).mapToInt(Integer::parseInt).toArray();
                    a.add(obj("id", Long.parseLong(id(j, engine)), "postingDate", obj("day", ymd[2], "month", ymd[1], "year", ymd[0]),
                            "company", obj("name", j.company), "position", obj("title", j.title), "siteJobUrl", link(j, engine),
                            "locationDescription", j.place(), "descriptionSnippet", j.description));
                }
                send(ex, 200, "application/json", obj("jobs", obj("_total", found.size(), "values", a)).toString());
                return;
        }
        send(ex, 200, "text/xml", x.toString());
    }

    private static final String BOARDS = "GitHub Indeed JobServe LinkUp LinkedIn Monster NrdGov SimplyHired";

    /** Each board has its own job ids (numbers apart by board) and links, as real boards do. */
    private static String id(Posting j, String engine) {
        return String.valueOf(Long.parseLong(j.id) + 100000L * (1 + BOARDS.indexOf(engine)));
    }

    private static String link(Posting j, String engine) {
        return j.url + (j.url.contains("?") ? "&" : "?") + "board=" + engine.toLowerCase();
    }

    /** URL shortener: the id's code is base 62 of the first 6 bytes of the long URL's SHA-256. */
    private static void shorten(HttpExchange ex, String longUrl) throws IOException {
        BigInteger n;
        try {
            n = new BigInteger(1, Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(longUrl.getBytes(StandardCharsets.UTF_8)), 6));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder code = new StringBuilder();
        for (BigInteger b62 = BigInteger.valueOf(62); n.signum() > 0; n = n.divide(b62)) {
            code.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(n.mod(b62).intValue()));
        }
        // The mapping from short to long URL is never stored, and the goo.gl host is not served
        // here. A request for the short link falls through to the 404 branch, unlike Google's
        // shortener, which redirected it to the long URL.
        send(ex, 200, "application/json", obj("kind", "urlshortener#url", "id", "http://goo.gl/" + code, "longUrl", longUrl).toString());
    }

    private static Query query(String keywords, String location, String country, String radius, boolean byRelevance, int size, int offset) {
        Query q = new Query();
        q.keywords = keywords;
        q.location = location;
        q.country = country;
        q.radius = num(radius, 0);
        q.byRelevance = byRelevance;
        q.size = size;
        q.offset = offset;
        return q;
    }

    /** The offset of a page counted from 1 (0 taken as 1). */
    private static int from1(String page, int size) {
        return (Math.max(num(page, 1), 1) - 1) * size;
    }

    private static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** A JSON object of name, value pairs. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private static StringBuilder el(StringBuilder x, String name, Object text) {
        return x.append('<').append(name).append('>').append(esc(String.valueOf(text))).append("</").append(name).append('>');
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            ex.getResponseBody().write(b);
        }
    }
}
