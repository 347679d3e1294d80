/*
 * Reads jobs from the "jobs" and "sponsored_listings" arrays and marks those in the sponsored
 * array as preferred; the flag is set when an array opens outside a job and cleared when one
 * closes.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.engine.model.LinkUpJob;
import evtetra.android.hireadroid.model.Search;

public class LinkUpResultParser extends AbsJsonResultParser {

	boolean sponsored;

	@Override
    protected boolean beginArray() {
		sponsored = "sponsored_listings".equals(name);
		return "jobs".equals(name) || sponsored;
	}

	@Override
	protected boolean endArray() {
		sponsored = false;
		return super.endArray();
	}

	@Override
	protected void fillSearch(Search search, String name, String val) {
		if ("total_jobs".equals(name)) {
			search.total = Integer.parseInt(val);
		} else if ("total_pages".equals(name)) {
			search.pages = Integer.parseInt(val);
		} else if ("page".equals(name)) {
		}
	}

    @Override
    protected Job instanceOfJob(Search search) {
        return new LinkUpJob(search);
    }

	@Override
	protected void fillJob(Job job, String val) {
		super.fillJob(job, val);
		if (!job.preferred && sponsored) {
			job.preferred = true;
		}
	}

	@Override
	protected int generateJobSortIdx(int pageIndex, int position) {
		// pageIndex is already page * 100, so page 1 gives 10000; non-sponsored jobs add 30 to the
		// shared position, e.g. position 2 gives 10002 sponsored, 10032 otherwise.
		return pageIndex * 100 + (sponsored ? position : (position + 20 + 10));
	}
}
