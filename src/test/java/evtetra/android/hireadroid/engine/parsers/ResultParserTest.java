/*
 * Feeds each engine's ResultParser a small hand-made JSON, XML or RSS response and checks the
 * fields mapped onto each Job, the sortIdx given to each, and any totals written back into the
 * Search. The parse helpers wrap the text in a UTF-8 reader and call parser.parse(search, reader),
 * where search(page) builds a Search with only its page set. json() lets the JSON literals be
 * written with single quotes. Each test builds its own parser and input, so the tests share no
 * state.
 */
package evtetra.android.hireadroid.engine.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import evtetra.android.commons.model.Country;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each engine's parser on a small response made for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultParserTest {

    @Test
    public void gitHubJsonArray() throws IOException {
        // The second job has a null company and no url or description, which is what the snippet
        // fallback below relies on.
        ArrayList<Job> jobs = parse(new GitHubResultParser(), 0, json("[{'id':'g1','title':'Dev','company':'Acme','location':'Berlin',"
                + "'url':'http://jobs.example/g1','description':'Build things'},{'id':'g2','title':'Ops','company':null}]"));
        assertEquals(2, jobs.size());
        Job j = jobs.get(0);
        // On page 0 the first job's sortIdx is 1000 and the next one's is 1001, one more per job.
        assertEquals("g1|Dev|Acme|Berlin|http://jobs.example/g1|Build things|1000",
                j.guid + "|" + j.title + "|" + j.company + "|" + j.location.address + "|" + j.url + "|" + j.snippet + "|" + j.sortIdx);
        assertEquals(1001, jobs.get(1).sortIdx);
        // a job without a description shows its title (GitHubJob.onJobCreated)
        assertEquals("Ops", jobs.get(1).snippet);
    }

    @Test
    public void jobServeReadsNestedLocation() throws IOException {
        // On page 1 the first job's sortIdx is 1100, and the country code GBR becomes Country.GB.
        ArrayList<Job> jobs = parse(new JobServeResultParser(), 1, json("{'TotalCount':1,'Jobs':[{'ID':'js1','Position':'Dev',"
                + "'Location':{'Country':'GBR','Latitude':51.5,'Longitude':-0.12,'Text':'London'},"
                + "'Permalink':'http://jobs.example/js1','RecruiterName':'Acme','ShortDescription':'Short'}]}"));
        assertEquals(1, jobs.size());
        Job j = jobs.get(0);
        assertEquals(Country.GB, j.location.country);
        assertEquals("London", j.location.address);
        assertEquals(51.5, j.location.latitude, 0);
        assertEquals(-0.12, j.location.longtitude, 0);
        // fields after the nested object go to the job again
        assertEquals("js1|Dev|http://jobs.example/js1|Acme|Short|1100", j.guid + "|" + j.title + "|" + j.url + "|" + j.company + "|" + j.snippet + "|" + j.sortIdx);

        // an object two levels deep ends neither its parent nor the job
        jobs = parse(new JobServeResultParser(), 1, json("{'Jobs':[{'ID':'js2','Location':{'Area':{'Code':'LS1'},'Text':'Leeds'},"
                + "'Position':'Ops'},{'ID':'js3','Position':'QA'}]}"));
        // Both jobs come back, so closing the Area object did not close the job, and the QA job is
        // read as a separate one.
        assertEquals(2, jobs.size());
        j = jobs.get(0);
        // Text after the inner Area object still goes to the location, and Position after Location
        // still goes to js2.
        assertEquals("js2|Leeds|Ops|QA", j.guid + "|" + j.location.address + "|" + j.title + "|" + jobs.get(1).title);
    }

    @Test
    public void linkUpMarksSponsoredListingsPreferredAndReadsTotals() throws IOException {
        Search s = search(1);
        // Sponsored listings come before the regular jobs in the response and are read first.
        ArrayList<Job> jobs = parse(new LinkUpResultParser(), s, json("{'sponsored_listings':[{'job_hash':'s1','job_title':'Sp'}],"
                + "'jobs':[{'job_hash':'j1','job_title':'Reg','job_location':'Boston, MA','job_zip':'02110'}],'total_jobs':42,'total_pages':3}"));
        assertEquals(2, jobs.size());
        Job sponsored = jobs.get(0), regular = jobs.get(1);
        assertEquals("s1", sponsored.guid);
        assertTrue(sponsored.preferred);
        assertEquals("j1", regular.guid);
        assertFalse(regular.preferred);
        // job_location and job_zip are joined with a comma and a space.
        assertEquals("Boston, MA, 02110", regular.location.address);
        // Sponsored listings rank ahead of regular ones by sortIdx.
        assertTrue(sponsored.sortIdx < regular.sortIdx);
        // total_jobs and total_pages are written into the Search that was passed in rather than
        // returned.
        assertEquals(42, s.total);
        assertEquals(3, s.pages);
    }

    @Test
    public void linkedInReadsTotalAndNestedObjects() throws IOException {
        Search s = search(0);
        // The jobs sit under jobs.values: _total goes to s.total, the numeric id 123 becomes the
        // guid string, and the nested company.name and position.title fill flat Job fields.
        ArrayList<Job> jobs = parse(new LinkedInResultParser(), s, json("{'jobs':{'_count':1,'_start':0,'_total':57,'values':[{'id':123,"
                + "'company':{'name':'Acme'},'position':{'title':'Dev'},'postingDate':{'day':3,'month':2,'year':2014},"
                + "'siteJobUrl':'http://jobs.example/li1','locationDescription':'Boston','descriptionSnippet':'Snip'}]}}"));
        assertEquals(57, s.total);
        assertEquals(1, jobs.size());
        Job j = jobs.get(0);
        assertEquals("123|Acme|Dev|http://jobs.example/li1|Boston|Snip",
                j.guid + "|" + j.company + "|" + j.title + "|" + j.url + "|" + j.location.address + "|" + j.snippet);
        // The postingDate parts build the post date, with month 2 read as February, i.e.
        // one-based.
        assertEquals("2014-02-03", day(j.postDate));
    }

    @Test
    public void indeedReadsTotalAndAppendsClickInfo() throws IOException {
        Search s = search(1);
        // The XML parser turns &amp; in the url back into &, and the indeed_clk argument a1b2 from
        // onmousedown becomes the jsa value in the url.
        ArrayList<Job> jobs = parse(new IndeedResultParser(), s, "<?xml version='1.0' encoding='UTF-8'?><response><query>java</query>"
                + "<totalresults>321</totalresults><results><result><jobtitle>Dev</jobtitle><company>Acme</company>"
                + "<formattedLocation>Austin, TX</formattedLocation><snippet>Snip</snippet>"
                + "<url>http://www.indeed.com/viewjob?jk=k1&amp;qd=x</url>"
                + "<onmousedown>indeed_clk(this,'a1b2');</onmousedown><jobkey>k1</jobkey><sponsored>true</sponsored>"
                + "</result></results></response>");
        assertEquals(321, s.total);
        assertEquals(1, jobs.size());
        Job j = jobs.get(0);
        // jsa and then inchal=apiresults are appended to the url the feed gave.
        assertEquals("http://www.indeed.com/viewjob?jk=k1&qd=x&jsa=a1b2&inchal=apiresults", j.url);
        // sponsored true becomes preferred, and on page 1 the first job gets sortIdx 101.
        assertEquals("k1|Dev|Acme|Austin, TX|Snip|true|101",
                j.guid + "|" + j.title + "|" + j.company + "|" + j.location.address + "|" + j.snippet + "|" + j.preferred + "|" + j.sortIdx);
    }

    @Test
    public void nrdGovJoinsCityAndRegionAndFallsBackToSecondDateFormat() throws IOException {
        // The first posting's date has a month-name form and the second an ISO-like one, which the
        // parser reads with its second pattern.
        ArrayList<Job> jobs = parse(new NrdGovResultParser(), 1, "<?xml version='1.0'?><jobSearchPostings>"
                + "<jobSearchPosting><title>Ranger</title><hiringOrganization>Parks</hiringOrganization>"
                + "<addressLocality>Boston</addressLocality><addressRegion>MA</addressRegion><postalCode>02110</postalCode>"
                + "<url>http://jobs.example/n1</url><datePosted>Feb 03, 2014</datePosted></jobSearchPosting>"
                + "<jobSearchPosting><title>Clerk</title><addressRegion>TX</addressRegion><datePosted>2014-02-04T10:30</datePosted>"
                + "</jobSearchPosting></jobSearchPostings>");
        assertEquals(2, jobs.size());
        Job j = jobs.get(0);
        // City and region are joined with a comma, while postalCode goes to location.postal and
        // not to the address.
        assertEquals("Boston, MA", j.location.address);
        assertEquals("02110", j.location.postal);
        assertEquals("2014-02-03", day(j.postDate));
        // The feed has no id, so the guid is Utils.compress of the url.
        assertEquals(Utils.compress("http://jobs.example/n1"), j.guid);
        // With no snippet element the title is reused as the snippet.
        assertEquals("Ranger|Parks|Ranger", j.title + "|" + j.company + "|" + j.snippet);
        // A region without a city stands alone, with no leading comma.
        assertEquals("TX", jobs.get(1).location.address);
        assertEquals("2014-02-04", day(jobs.get(1).postDate));
    }

    @Test
    public void simplyHiredTakesUrlFromSrcAttribute() throws IOException {
        Search s = search(2);
        // tv carries the total; each r element is one job.
        ArrayList<Job> jobs = parse(new SimplyHiredResultParser(), s, "<?xml version='1.0'?><shrs><rq><t>java</t><tv>250</tv></rq><rs>"
                + "<r><jt>Dev</jt><cn>Acme Corp</cn>"
                + "<src url=\"http://www.simplyhired.com/a/job-details/view/jobkey-abc123/rid-1/?aff_id=28\">Acme</src>"
                + "<ty>sponsored</ty><loc cty=\"Boston\" st=\"MA\">Boston, MA</loc><e>Snip</e></r>"
                + "<r><jt>Ops</jt><src url=\"http://www.simplyhired.com/a/job-details/view/jobkey-def456/\">Beta</src></r></rs></shrs>");
        assertEquals(250, s.total);
        assertEquals(2, jobs.size());
        Job j = jobs.get(0);
        // The url comes from src's url attribute, with uck=y added after & because the url already
        // has a query.
        assertEquals("http://www.simplyhired.com/a/job-details/view/jobkey-abc123/rid-1/?aff_id=28&uck=y", j.url);
        // The company is the src element's text, not cn, and the guid is the jobkey- segment of
        // the url; ty sponsored makes the job preferred, and on page 2 the first job gets 201.
        assertEquals("abc123|Dev|Acme|Boston, MA|Snip|true|201",
                j.guid + "|" + j.title + "|" + j.company + "|" + j.location.address + "|" + j.snippet + "|" + j.preferred + "|" + j.sortIdx);
        // Without a query in the url, uck=y is added after ? instead.
        assertEquals("http://www.simplyhired.com/a/job-details/view/jobkey-def456/?uck=y", jobs.get(1).url);
        assertEquals("def456", jobs.get(1).guid);
    }

    @Test
    public void monsterParsesEachPageOnItsOwn() throws IOException {
        // One parser instance serves both pages; the second result holding only its own job shows
        // that nothing carries over between calls.
        MonsterResultParser parser = new MonsterResultParser();
        ArrayList<Job> first = parse(parser, 1, rss(item("m1", "Dev"), item("m2", "Ops")));
        ArrayList<Job> second = parse(parser, 2, rss(item("m3", "QA")));
        assertEquals(2, first.size());
        assertEquals(1, second.size());
        Job j = first.get(0);
        // The guid is Utils.compress of the RSS guid; the description is split at its first comma,
        // "Boston" going to the address and the rest to the snippet.
        assertEquals(Utils.compress("m1") + "|Dev|http://jobs.example/m1|Boston|MA, Java work|100",
                j.guid + "|" + j.title + "|" + j.url + "|" + j.location.address + "|" + j.snippet + "|" + j.sortIdx);
        assertEquals(101, first.get(1).sortIdx);
        assertEquals("QA", second.get(0).title);
        // Page 2 starts sortIdx at 200, where page 1 started at 100.
        assertEquals(200, second.get(0).sortIdx);
    }

    private static String rss(String... items) {
        // The channel's own title and link come before the items, so the parser must not take them
        // for a job's.
        return "<?xml version='1.0'?><rss version='2.0'><channel><title>Feed</title><link>http://feed.example/</link>"
                + String.join("", items) + "</channel></rss>";
    }

    private static String item(String guid, String title) {
        return "<item><title>" + title + "</title><link>http://jobs.example/" + guid + "</link>"
                + "<description>Boston, MA, Java work</description><guid>" + guid + "</guid>"
                + "<pubDate>Mon, 03 Feb 2014 10:00:00 GMT</pubDate></item>";
    }

    private static String json(String singleQuoted) {
        // Every single quote becomes a double quote, so the JSON written this way cannot contain
        // apostrophes.
        return singleQuoted.replace('\'', '"');
    }

    /**
     * Only page is set; parsers that read totals store them in this same object.
     */
    private static Search search(int page) {
        Search s = new Search();
        s.page = page;
        return s;
    }

    private static ArrayList<Job> parse(ResultParser parser, int page, String data) throws IOException {
        return parse(parser, search(page), data);
    }

    private static ArrayList<Job> parse(ResultParser parser, Search search, String data) throws IOException {
        // The bytes are written and read as UTF-8, so text outside ASCII survives the trip.
        return parser.parse(search, new InputStreamReader(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
    }

    private static String day(Date date) {
        // Formats with a fixed locale, so only the calendar day is compared.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
