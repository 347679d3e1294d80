/*
 * Walks an XML response with a pull parser, turning each element named by getJobElementName into a
 * job. The name of the latest start tag is kept in currentElement and cleared at any end tag, so
 * only text directly after a start tag is passed on: to the open job, or to fillSearch when no job
 * is open. Subclasses choose the job element, the job type and which search values to read, and
 * may read attributes.
 */
package evtetra.android.hireadroid.engine.parsers;

import android.text.TextUtils;
import android.util.Log;

import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class AbsXmlResultParser implements ResultParser {

	private static final String TAG = AbsXmlResultParser.class.getSimpleName();

	@Override
	public ArrayList<Job> parse(Search search, InputStreamReader is) throws IOException {

		Job job = null;
		ArrayList<Job> jobs = new ArrayList<Job>();
		int idx = 1;
		int pageIdx = search.page * 100;
		String jobElement;
		String currentElement = null;
		try {
			XmlPullParser xpp = getPullParser();
			xpp.setInput(is);
			jobElement = getJobElementName();
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						currentElement = xpp.getName();
						if (currentElement.equals(jobElement)) {
							job = instanceOfJob(search);
						}
						// This is called for every start tag, so job is null before the first job
						// element.
						processAttributes(job, currentElement, xpp);
						break;
					case XmlPullParser.END_TAG:
						if (xpp.getName().equals(jobElement)) {
							// The index is pageIdx plus a 1-based counter: page 2, third job gives
							// 203.
							job.sortIdx = pageIdx + idx++;
							job.onJobCreated();
							jobs.add(job);
							job = null;
						}
						currentElement = null;
						break;
					case XmlPullParser.TEXT:
						if (!TextUtils.isEmpty(currentElement)) {
							String txt = xpp.getText();
							if (job == null) {
								fillSearch(search, currentElement, txt);
							} else {
								job.fill(currentElement, txt);
							}
						}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			// A malformed document ends the loop; jobs finished before the error are still
			// returned.
			Log.e(TAG, "Failed to parse XML", e);
		}

		return jobs;
	}

	protected XmlPullParser getPullParser() throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newPullParser();
	}

	protected void processAttributes(Job job, String name, XmlPullParser xpp) {
		//noop
	}

	protected abstract void fillSearch(Search search, String name, String txt);

	protected abstract String getJobElementName();

	protected abstract Job instanceOfJob(Search search);
}
