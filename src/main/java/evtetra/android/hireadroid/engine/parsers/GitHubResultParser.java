/*
 * Handles a response that is a bare array of jobs: beginArray accepts any array opened outside a
 * job, and no search totals are read.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.GitHubJob;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;

public class GitHubResultParser extends AbsJsonResultParser {

	@Override
    protected boolean beginArray() {
		return true;
	}

	@Override
	protected void fillSearch(Search search, String name, String val) {
	}

	@Override
	protected Job instanceOfJob(Search search) {
		return new GitHubJob(search);
	}
}
