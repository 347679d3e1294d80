/*
 * Common contract for all result parsers: parse reads one response for a search, may record totals
 * on it, and returns the jobs found.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.JobrioConstants;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public interface ResultParser extends JobrioConstants {

    ArrayList<Job> parse(Search search, InputStreamReader is) throws IOException;
}
