/*
 * Supplies only the job type for RSS item elements; parsing, numbering and field filling come from
 * the SAX base classes.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.engine.model.MonsterJob;
import evtetra.android.hireadroid.model.Search;

public class MonsterResultParser extends AbsRssSaxResultParser {

	@Override
	protected Job instanceOfJob(Search search) {
		return new MonsterJob(search);
	}
}
