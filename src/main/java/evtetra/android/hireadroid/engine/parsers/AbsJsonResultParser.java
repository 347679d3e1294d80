package evtetra.android.hireadroid.engine.parsers;

import android.util.Log;

import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Streaming JSON base class. Subclasses choose which arrays hold jobs, build each job, and read
 * totals found outside jobs.
 */
public abstract class AbsJsonResultParser implements ResultParser {

	private static final String TAG = AbsJsonResultParser.class.getSimpleName();

	/** name of the last property read */
	protected String name = null;
	/** name of the nested object being read inside the current job, null outside of such an object */
	protected String param = null;

	/**
	 * Streams the JSON response, filling the search totals and collecting the jobs.
	 *
	 * @param search
	 * @param is
	 * @return jobs
	 * @throws IOException
	 */
	@Override
	public ArrayList<Job> parse(Search search, InputStreamReader is) throws IOException {
		JsonReader reader = new JsonReader(is);
		// Lenient mode accepts slightly malformed responses instead of failing the whole page.
		reader.setLenient(true);
		Job job = null;
		boolean fillJobs = false;
		boolean next = true;
		ArrayList<Job> jobs = new ArrayList<Job>();
		// This is the base for sort indexes, so page 2 gives 200.
		int pageIdx = search.page * 100;
		int position = 0;
		// how many objects are open inside the current job
		int depth = 0;
		while (next) {
			try {
				String val = null;
				switch (reader.peek()) {
					case BEGIN_ARRAY:
						reader.beginArray();
						// Arrays inside a job never switch job collection on or off.
						if (job == null) {
							fillJobs = beginArray();
						}
						break;
					case END_ARRAY:
						reader.endArray();
						if (job == null) {
							fillJobs = endArray();
						}
						break;
					case BEGIN_OBJECT:
						reader.beginObject();
						// param names the outermost object open inside a job; deeper objects fill it too.
						if (job != null) {
							if (depth++ == 0) {
								param = name;
							}
						} else if (fillJobs) {
							job = instanceOfJob(search);
						}
						break;
					case END_OBJECT:
						reader.endObject();
						if (fillJobs) {
							if (depth == 0) {
								// A closing brace with no open nested object ends the job. For
								// example, the fourth job on page 2 (position 3) gets 200 + 1000 +
								// 3 = 1203.
								job.sortIdx = generateJobSortIdx(pageIdx, position++);
								job.onJobCreated();
								jobs.add(job);
								job = null;
							} else if (--depth == 0) {
								param = null;
							}
						}
						break;
					case NAME:
						name = reader.nextName();
						break;
					case STRING:
					case NUMBER:
						// This falls through so that strings, numbers and booleans share the
						// filling code below.
						val = reader.nextString();
					case BOOLEAN:
						if (val == null) {
							val = "" + reader.nextBoolean();
						}
						try {
							if (fillJobs) {
								if (param == null) {
									fillJob(job, val);
								} else {
									job.fillParam(param, name, val);
								}
							} else {
								fillSearch(search, name, val);
							}
						} catch (NumberFormatException e) {
							// A value that fails to parse is logged and dropped, and parsing goes
							// on.
							Log.e(TAG, "Failed to parse " + name + "to number: " + val, e);
						}
						break;
					case NULL:
						// JSON nulls are skipped, so the field keeps whatever the job already
						// holds.
						reader.nextNull();
						break;
					case END_DOCUMENT:
						next = false;
				}
			} catch (Throwable e) {
				// The reader is closed on any failure before the error propagates.
				reader.close();
				throw e;
			}
		}
		reader.close();
		return jobs;
	}

	protected int generateJobSortIdx(int pageIndex, int position) {
		return pageIndex + 1000 + position;
	}

	/**
	 * By default, leaving any array outside a job stops job collection.
	 */
	protected boolean endArray() {
		return false;
	}

	protected void fillJob(Job job, String val) {
		job.fill(name, val);
	}

	protected abstract boolean beginArray();

	protected abstract void fillSearch(Search search, String name, String val);

	protected abstract Job instanceOfJob(Search search);
}
