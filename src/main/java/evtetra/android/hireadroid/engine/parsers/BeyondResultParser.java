/*
 * Takes jobs from the array reached under the "Jobs" property and reads the search total from
 * "ResultCount" outside it.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.BeyondJob;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;

public class BeyondResultParser extends AbsJsonResultParser{

	@Override
    protected boolean beginArray() {
		return "Jobs".equals(name);
	}

	@Override
	protected void fillSearch(Search search, String name, String val) {
		if ("ResultCount".equals(name)) {
			// A non-numeric count throws NumberFormatException, which the base parser logs and
			// skips.
			search.total = Integer.parseInt(val);
		}
	}

	@Override
	protected Job instanceOfJob(Search search) {
		return new BeyondJob(search);
	}
}
