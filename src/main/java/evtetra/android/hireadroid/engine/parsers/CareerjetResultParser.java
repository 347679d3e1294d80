/*
 * Takes jobs from the array under the "jobs" property; outside it, "pages" sets the page count
 * rather than a total.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.engine.model.CareerjetJob;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;

public class CareerjetResultParser extends AbsJsonResultParser {

	@Override
    protected boolean beginArray() {
		return "jobs".equals(name);
	}

	@Override
	protected void fillSearch(Search search, String name, String val) {
		if ("pages".equals(name)) {
			// Non-numeric values are logged and skipped by the base parser.
			search.pages = Integer.parseInt(val);
		}
	}

    @Override
    protected Job instanceOfJob(Search search) {
        return new CareerjetJob(search);
    }
}
