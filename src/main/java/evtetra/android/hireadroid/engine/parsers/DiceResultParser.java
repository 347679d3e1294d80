/*
 * RSS feed parser that supplies only the job type; item elements and field filling come from the
 * SAX base.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.DiceJob;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;

public class DiceResultParser extends AbsRssSaxResultParser {

	@Override
	protected Job instanceOfJob(Search search) {
		return new DiceJob(search);
	}
}
