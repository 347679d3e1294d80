/*
 * Parses an RSS feed with SAX and builds one job of its own job type per item element.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.CraigslistJob;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;

public class CraigslistResultParser extends AbsRssSaxResultParser {

	@Override
	protected Job instanceOfJob(Search search) {
    	return new CraigslistJob(search);
	}
}
