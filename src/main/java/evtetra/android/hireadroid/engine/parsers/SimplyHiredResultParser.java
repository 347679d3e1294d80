/*
 * Reads XML results with one job per "r" element and the total from "tv" text outside any job; it
 * also reads attributes of "src" elements inside a job.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.engine.model.SimplyHiredJob;
import evtetra.android.hireadroid.model.Search;

import org.xmlpull.v1.XmlPullParser;

public class SimplyHiredResultParser extends AbsXmlResultParser {

	@Override
	protected void fillSearch(Search search, String name, String txt) {
		if (name.equals("tv")) {
			search.total = Integer.parseInt(txt);
		} else if (name.equals("si")) {
		}
	}

    @Override
    protected Job instanceOfJob(Search search) {
        return new SimplyHiredJob(search);
    }

	@Override
	protected String getJobElementName() {
		return "r";
	}

	@Override
	protected void processAttributes(Job job, String name, XmlPullParser xpp) {
		if (job != null) {
			if (name.equals("src")) {
				// The first attribute's name becomes the field name and its value the field value.
				job.fill(xpp.getAttributeName(0), xpp.getAttributeValue(0));
			}
		}
	}
}
