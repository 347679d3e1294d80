/*
 * Reads XML results with one job per "result" element, taking the total from "totalresults" text
 * outside any job.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.IndeedJob;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;

public class IndeedResultParser extends AbsXmlResultParser {

	@Override
	protected void fillSearch(Search search, String name, String txt) {
		if (name.equals("totalresults")) {
			// An unparsable total leaves parse as a NumberFormatException.
			search.total = Integer.parseInt(txt);
		} else if (name.equals("pageNumber")) {
		}
	}

	@Override
	protected String getJobElementName() {
		return "result";
	}

	@Override
	protected Job instanceOfJob(Search search) {
		return new IndeedJob(search);
	}
}
