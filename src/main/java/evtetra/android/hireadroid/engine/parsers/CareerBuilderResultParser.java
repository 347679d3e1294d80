/*
 * Reads XML results whose job elements are "JobSearchResult", taking the search total from the
 * "TotalCount" text found outside any job.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.CareerBuilderJob;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;

public class CareerBuilderResultParser extends AbsXmlResultParser {

	@Override
	protected void fillSearch(Search search, String name, String txt) {
		if (name.equals("TotalCount")) {
			// A NumberFormatException here is not caught by the base parser and leaves parse.
			search.total = Integer.parseInt(txt);
		}
	}

	@Override
	protected String getJobElementName() {
		return "JobSearchResult";
	}

	@Override
	protected Job instanceOfJob(Search search) {
		return new CareerBuilderJob(search);
	}
}
