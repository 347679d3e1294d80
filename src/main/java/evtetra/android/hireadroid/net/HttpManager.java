/*
 * Runs HTTP work for the app: job searches as AsyncTasks, whose responses a ResultParser turns
 * into Job lists, plus blocking JSON POST and plain GET helpers. Each running search task is kept
 * in a map keyed by its Search, so onRequestCancel can stop it, and the task removes itself once
 * it has reported to the SearchCallback. Before results are returned, postProcessJobsMetadata
 * looks up already-stored copies through the job content provider and copies their state onto the
 * new Job objects. The instance is shared through the application object, and instanceOf sets the
 * context that the lookup uses.
 */
package evtetra.android.hireadroid.net;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import evtetra.android.hireadroid.JobrioConstants;
import evtetra.android.hireadroid.JobrioSingletons;
import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.engine.parsers.ResultParser;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.search.SearchCallback;
import evtetra.android.hireadroid.utils.Utils;

import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class HttpManager implements JobrioConstants {

    protected final static String TAG = HttpManager.class.getSimpleName();

    private final OkHttpClient client;
    /**
     * Set by instanceOf on every lookup, so the shared instance uses whichever context asked last;
     * postProcessJobsMetadata needs it set.
     */
    private Context context;

    /**
     * Search has no equals or hashCode, so entries match by object identity: cancelling needs the
     * same Search instance that was passed to executeSearch. A second executeSearch for that
     * instance replaces the entry, and the older task keeps running but can no longer be cancelled
     * here.
     */
    private final ConcurrentHashMap<Search, AsyncTask<Void, Void, ArrayList<Job>>> tasks
            = new ConcurrentHashMap<Search, AsyncTask<Void, Void, ArrayList<Job>>>();

    public HttpManager() {
        client = new OkHttpClient();
        disableConnectionReuseIfNecessary();
    }

    /**
     * Each headers element is a name/value pair read from indexes 0 and 1. Results and errors
     * reach the callback through onPostExecute on the UI thread.
     */
    public void executeSearch(final URL url, final Search search, final String engType,
                              final SearchCallback callback,
                              final ResultParser parser, final String[]... headers) {
        Log.d(TAG, url.toString());

        final AsyncTask<Void, Void, ArrayList<Job>> task = new AsyncTask<Void, Void, ArrayList<Job>>() {
            // Kept as a field so onCancelled can disconnect it and unblock a read in progress. It
            // is nulled in finally, so a finished task has nothing to disconnect.
            private HttpURLConnection conn;
            private Throwable searchError;

            @Override
            protected ArrayList<Job> doInBackground(Void... params) {
                InputStreamReader pageReader = null;
                conn = null;
                try {
                    conn = client.open(url);

                    if (headers != null)
                        for (String[] header : headers)
                            conn.setRequestProperty(header[0], header[1]);

                    // Allows 5 s to connect and 10 s to read; a timeout throws and is reported as
                    // a search failure.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    conn.setUseCaches(true);
                    pageReader = new InputStreamReader(conn.getInputStream());
                    final ArrayList<Job> jobs = parser.parse(search, pageReader);
                    if (!jobs.isEmpty())
                        postProcessJobsMetadata(search, engType, jobs);
                    return jobs;
                } catch (Exception e) {
                    Log.e(TAG, "Failed getting/processing jobs from remote", e);
                    searchError = e;
                } finally {
                    try {
                        if (pageReader != null) pageReader.close();
                        conn = null;
                    } catch (Exception fe) {
                        Log.w(TAG, "Failed to close HTTP stream", fe);
                    }
                }
                // Reached only after an exception, with searchError set, so onPostExecute takes
                // the failure branch.
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<Job> jobs) {
                if (searchError != null)
                    callback.onSearchFailed(searchError);
                else
                    callback.onSearchSuccesful(jobs);
                // Dropped from the map after the callback, so a later onRequestCancel finds
                // nothing to cancel. A newer task for the same search keeps its entry.
                onCurrentTaskComplete(search, this);
            }

            @Override
            protected void onCancelled() {
                if (conn != null) conn.disconnect();
                super.onCancelled();
            }
        };
        // Registered before execute, so the task can be found and cancelled from the moment it
        // starts.
        tasks.put(search, task);
        task.execute();
    }

    private void onCurrentTaskComplete(Search search, AsyncTask<Void, Void, ArrayList<Job>> task) {
        // The two-argument remove deletes the entry only while it still maps to this task, so a
        // newer task for the same search is left alone.
        tasks.remove(search, task);
    }

    /**
     * A null search is ignored. cancel(true) may interrupt the worker, and after a cancel
     * AsyncTask calls onCancelled instead of onPostExecute, so the callback hears nothing.
     */
    public void onRequestCancel(Search search) {
        if (search != null) {
            final AsyncTask<Void, Void, ArrayList<Job>> task = tasks.remove(search);
            if (task != null)
                task.cancel(true);
        }
    }

    /**
     * jobs must be non-empty, because otherwise the placeholder builder stays null. For three jobs
     * the selection ends in "guid IN (?,?,?)", and the five arguments are the engine type, the
     * search guid and the three job guids. Called on the worker thread from executeSearch, using
     * the context set by instanceOf.
     */
    public void postProcessJobsMetadata(Search search, String engType, ArrayList<Job> jobs) {
        Cursor c = null;
        try {
            // let's check if we had seen those jobs before
            StringBuilder sb = null;
            final ArrayList<String> args = new ArrayList<String>();
            args.add(engType);
            args.add(search.getGuid());
            for (Job j : jobs) {
                if (sb == null) sb = new StringBuilder();
                else sb.append(",");
                sb.append("?");
                args.add(String.valueOf(j.guid));
            }
            ContentResolver contentResolver = context.getContentResolver();
            c = contentResolver.query(JobDao.URI,
                    JobDao.PROJECTION,
                    "engine=? AND searchGuid=? AND guid IN (" + sb.toString() + ")",
                    args.toArray(new String[args.size()]), null);
            while (c.moveToNext()) {
                // for each found job look up if we had seen it before
                final String id = c.getString(c.getColumnIndex("guid"));
                final Job matched = Utils.findMatch(jobs, id);
                // if this job had existed in db,
                // let's update statuses from the db snapshot
                if (matched != null)
                    JobDao.updateFromCursor(matched, c, false);
            }
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
    }

    private void disableConnectionReuseIfNecessary() {
        // Disable HTTP keep-alive before Froyo.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            // The property is process-wide, so on those releases every HttpURLConnection in the
            // app stops reusing connections.
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * The application object must be a JobrioSingletons, or the cast throws ClassCastException.
     * The passed context, not the application context, is stored on the shared manager.
     */
    public static HttpManager instanceOf(Context context) {
        HttpManager mgr = ((JobrioSingletons) context.getApplicationContext()).getHttpManager();
        mgr.context = context;
        return mgr;
    }

    /**
     * Blocks, so call it off the main thread. Any failure, including an HTTP error status that
     * makes getInputStream throw, is printed and yields null.
     */
    public JSONObject postJson(String targetURL, JSONObject load) {
        URL url;
        HttpURLConnection connection = null;
        try {
            //Create connection
            url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/json");

            // Content-Length below counts UTF-8 bytes, not characters, so it matches what is
            // written.
            byte[] urlParameters = load.toString().getBytes("UTF-8");

            connection.setRequestProperty("Content-Length",
                    Integer.toString(urlParameters.length));
            connection.setRequestProperty("Content-Language", "en-US");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            wr.write(urlParameters);
            wr.flush();
            wr.close();

            // Read from connection
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer();
            // Lines are joined with '\r', which the JSON parser skips as whitespace.
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }

            rd.close();

            return new JSONObject(response.toString());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Blocking GET through the shared OkHttp client; an IOException goes to the caller. Line
     * breaks are dropped, so two lines "a" and "b" come back as "ab".
     */
    public String getAsString(URL url) throws IOException {
        HttpURLConnection conn = client.open(url);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        try {
            String inputLine;
            while ((inputLine = reader.readLine()) != null)
                sb.append(inputLine);
        } finally {
            reader.close();
            conn.disconnect();
        }
        return sb.toString();
    }
}
