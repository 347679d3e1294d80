/*
 * Makes RSS item elements the job records for the SAX-based parsers.
 */
package evtetra.android.hireadroid.engine.parsers;

public abstract class AbsRssSaxResultParser extends AbsSaxResultParser implements ResultParser {

	@Override
	protected String getJobElementName() {
		return "item";
	}
}
