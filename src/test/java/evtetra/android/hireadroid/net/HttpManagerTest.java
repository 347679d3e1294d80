/*
 * Starts a local HttpServer on a free port before each test and stops it after. Its one handler
 * records each request's Content-Type and body, then answers with fixed JSON holding both an id
 * and a Jobs array, so the same answer serves the search test and the post test. executeSearch
 * hands its jobs to the callback later, so that test polls for them; postJson returns the parsed
 * answer directly.
 */
package evtetra.android.hireadroid.net;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import evtetra.android.hireadroid.Waits;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.engine.parsers.JobServeResultParser;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.search.SearchCallback;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a search and a JSON post send: a server of the test's own records each request.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the server's thread and read by the test thread; the handler locks it while
     * adding.
     */
    private final List<String> requests = new ArrayList<String>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) {
                // Recorded as the content type, a space and the body, so a request with an empty
                // body leaves a trailing space.
                requests.add(ex.getRequestHeaders().getFirst("Content-Type") + " " + body);
            }
            byte[] answer = "{\"id\":\"s1\",\"Jobs\":[{\"ID\":\"h1\",\"Position\":\"Dev\"}]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void aSearchReadsTheAnswerToItsOwnRequestWithItsHeaders() throws Exception {
        final List<Job> found = new ArrayList<Job>();
        HttpManager.instanceOf(app).executeSearch(url("/Jobs"), new Search("java", new Location()), "JobServe", new SearchCallback() {
            @Override
            public void onSearchFailed(Throwable error) {
                // Throwing here turns a failed search into a test error instead of an endless
                // wait.
                throw new AssertionError(error);
            }

            @Override
            public void onSearchSuccesful(ArrayList<Job> jobs) {
                found.addAll(jobs);
            }
        }, new JobServeResultParser(), new String[][] { { "Content-Type", "application/json" } });
        Waits.until("the jobs found", () -> !found.isEmpty());
        assertEquals("Dev", found.get(0).title);
        // The search's request carries the given header and an empty body, hence the trailing
        // space.
        assertEquals("[application/json ]", requests.toString());
    }

    @Test
    public void postedJsonKeepsLettersOutsideAscii() throws Exception {
        // é lies outside ASCII; the body, read as UTF-8, must equal the JSON's string form, so the
        // post has to send it in UTF-8.
        JSONObject load = new JSONObject().put("longUrl", "https://jobs.example/caf\u00e9");
        JSONObject answer = HttpManager.instanceOf(app).postJson(url("/urlshortener").toString(), load);
        assertEquals("s1", answer.getString("id"));
        assertEquals("[application/json " + load + "]", requests.toString());
    }

    private URL url(String path) throws Exception {
        // Builds the URL from the port the server was actually bound to.
        return new URL("http://localhost:" + server.getAddress().getPort() + path);
    }
}
