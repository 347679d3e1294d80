/*
 * Takes jobs from the array under the "values" property and the search total from "_total" outside
 * it.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.engine.model.LinkedInJob;
import evtetra.android.hireadroid.model.Search;

public class LinkedInResultParser extends AbsJsonResultParser {

	@Override
    protected boolean beginArray() {
		return "values".equals(name);
	}

	@Override
	protected void fillSearch(Search search, String name, String val) {
		if ("_total".equals(name)) {
			// A non-numeric total is logged by the base parser and skipped.
			search.total = Integer.parseInt(val);
		}
	}

    @Override
    protected Job instanceOfJob(Search search) {
        return new LinkedInJob(search);
    }
}
