/*
 * Reads XML results with one job per "item" element and the search total from "totalResults" text
 * outside any item.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.Careers20Job;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;

public class Careers20ResultParser extends AbsXmlResultParser {

	@Override
	protected void fillSearch(Search search, String name, String txt) {
		if (name.equals("totalResults")) {
			// An unparsable total throws out of parse, since the base parser catches only
			// pull-parser errors.
			search.total = Integer.parseInt(txt);
		}
	}

	@Override
	protected String getJobElementName() {
		return "item";
	}

	@Override
	protected Job instanceOfJob(Search search) {
		return new Careers20Job(search);
	}
}
