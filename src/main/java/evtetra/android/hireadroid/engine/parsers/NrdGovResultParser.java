/*
 * Reads XML results with one job per "jobSearchPosting" element; text outside those elements is
 * ignored, so the search keeps its totals unchanged.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.engine.model.NrdGovJob;
import evtetra.android.hireadroid.model.Search;

public class NrdGovResultParser extends AbsXmlResultParser {

	@Override
	protected void fillSearch(Search search, String name, String txt) {
	}

	@Override
	protected String getJobElementName() {
		return "jobSearchPosting";
	}

	@Override
	protected Job instanceOfJob(Search search) {
		return new NrdGovJob(search);
	}
}
