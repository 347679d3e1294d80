// Stand-in: the stand-in server's job list (jobs.json) and the search over it, for the job boards it stands in for.
package stubs.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The jobs of the data file and the search over them.
 */
final class JobBoard {

    /** One job of the data file. */
    static final class Posting {
        String id, title, company, description, city, region, postal, country, posted, url;
        double lat, lon;
        boolean sponsored;

        /** "City, Region" */
        String place() {
            return city + ", " + region;
        }

        String iso3() {
            return new Locale.Builder().setRegion(country).build().getISO3Country();
        }

        /** The posting date in the given SimpleDateFormat pattern, in UTC. */
        String date(String pattern) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.format(Date.from(Instant.parse(posted)));
        }
    }

    /** What one request asks for; null or empty fields do not filter. */
    static final class Query {
        String keywords, company, location, country;
        int radius, offset, size;
        boolean byRelevance;
    }

    /** title:(x), company:(x), "x", 'x', (x), or a word */
    private static final Pattern TERM = Pattern.compile("(title|company):\\(([^)]*)\\)|\"([^\"]*)\"|'([^']*)'|\\(([^)]*)\\)|(\\S+)");

    private final List<Posting> all;

    JobBoard(Path file) throws IOException {
        all = Arrays.asList(new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), Posting[].class));
    }

    /**
     * The jobs that have every keyword term, lie at the location (or within the radius of the
     * place it names) and in the country; newest first, or by keyword hits when asked.
     */
    List<Posting> search(Query q) {
        List<String[]> terms = terms(q);
        String[] parts = q.location == null ? new String[0] : q.location.trim().split("\\s*,\\s*");
        if (parts.length == 1 && parts[0].isEmpty()) {
            parts = new String[0];
        }
        Posting ref = null;
        if (q.radius > 0) {
            for (Posting p : all) {
                if (ref == null && at(p, parts) && (has(parts, p.city) || has(parts, p.postal))) {
                    ref = p;
                }
            }
        }
        Map<Posting, Integer> hits = new HashMap<>();
        for (Posting p : all) {
            int n = hits(p, terms);
            boolean near = at(p, parts) || ref != null && miles(ref, p) <= q.radius;
            boolean land = q.country == null || q.country.isEmpty() || q.country.equalsIgnoreCase(p.country)
                    || q.country.equalsIgnoreCase(p.iso3());
            if (n >= 0 && near && land) {
                hits.put(p, n);
            }
        }
        List<Posting> found = new ArrayList<>(hits.keySet());
        Comparator<Posting> byDate = Comparator.comparing((Posting p) -> p.posted).reversed().thenComparing(p -> p.id);
        found.sort(q.byRelevance ? Comparator.comparing((Posting p) -> -hits.get(p)).thenComparing(byDate) : byDate);
        return found;
    }

    /** The part of list from offset, at most size long. */
    static <T> List<T> page(List<T> list, int offset, int size) {
        int from = Math.max(0, Math.min(offset, list.size()));
        return list.subList(from, Math.min(list.size(), from + Math.max(size, 0)));
    }

    /** Each term as {field, text}: field "" (title, company and description), "title" or "company". */
    private static List<String[]> terms(Query q) {
        List<String[]> terms = new ArrayList<>();
        Matcher m = TERM.matcher(q.keywords == null ? "" : q.keywords);
        while (m.find()) {
            if (m.group(1) != null) {
                terms.add(new String[] { m.group(1), m.group(2) });
            } else if (m.group(6) == null) {
                terms.add(new String[] { "", m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5) });
            } else if (!m.group(6).matches("(?i)AND|OR|NOT")) {
                terms.add(new String[] { "", m.group(6).replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}+#]+$", "") });
            }
        }
        if (q.company != null) {
            terms.add(new String[] { "company", q.company });
        }
        terms.removeIf(t -> t[1].trim().isEmpty());
        return terms;
    }

    /** Number of hits of all terms, or -1 when a term is missing. */
    private static int hits(Posting p, List<String[]> terms) {
        int total = 0;
        for (String[] t : terms) {
            String text = t[0].equals("title") ? p.title : t[0].equals("company") ? p.company
                    : p.title + "\n" + p.company + "\n" + p.description;
            Matcher m = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(t[1].trim().replaceAll("\\s+", " "))
                    + "(?![\\p{L}\\p{N}])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
            int n = 0;
            while (m.find()) {
                n++;
            }
            if (n == 0) {
                return -1;
            }
            total += n;
        }
        return total;
    }

    /** Whether every part names the job's city, region, postal code ("ST 12345" too) or country. */
    private static boolean at(Posting p, String[] parts) {
        for (String part : parts) {
            if (!has(new String[] { p.city, p.region, p.postal, p.country, p.region + " " + p.postal }, part)) {
                return false;
            }
        }
        return true;
    }

    private static boolean has(String[] values, String value) {
        for (String v : values) {
            if (v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static double miles(Posting a, Posting b) {
        double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h));
    }
}
