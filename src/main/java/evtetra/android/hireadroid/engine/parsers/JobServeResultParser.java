/*
 * Takes jobs from the array under the "Jobs" property and ignores every value outside it, so the
 * search total and page count are left unchanged.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.engine.model.JobServeJob;
import evtetra.android.hireadroid.model.Search;

public class JobServeResultParser extends AbsJsonResultParser {

	@Override
    protected boolean beginArray() {
		return "Jobs".equals(name);
	}

	@Override
	protected void fillSearch(Search search, String name, String val) {
	}

    @Override
    protected Job instanceOfJob(Search search) {
        return new JobServeJob(search);
    }
}
