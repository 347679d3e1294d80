/*
 * Fills a job from LinkedIn results. fillParam reads nested values: the title, the company name,
 * and the posting date, which arrives as separate day, month and year parts. The parts are
 * collected in a per-instance Calendar, and the date is written to postDate only when the year
 * arrives. getAdditionalParams supplies the engine's OAuth parameters for requests about this job.
 */
package evtetra.android.hireadroid.engine.model;

import android.content.Context;

import evtetra.android.hireadroid.engine.LinkedInEngine;
import evtetra.android.hireadroid.engine.SearchEngine;
import evtetra.android.hireadroid.model.Search;

import java.util.Calendar;
import java.util.Locale;

public class LinkedInJob extends Job {

    private static final long serialVersionUID = 3143996158432951665L;

    /**
     * Starts at the current time, so a day or month part that never arrives keeps today's value.
     */
    protected final Calendar cal;

    public LinkedInJob(final Search search) {
        super(search);
        engine = "LinkedIn";
        cal = Calendar.getInstance(Locale.US);
    }

    @Override
    public void fillParam(final String param, final String key, final String value) {
        if ("position".equals(param)) {
            if ("title".equals(key)) {
                title = value;
            }
        } else if ("company".equals(param)) {
            if ("name".equals(key)) {
                company = value;
            }
        } else if ("postingDate".equals(param)) {
            if ("day".equals(key)) {
                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(value));
            } else if ("month".equals(key)) {
                // The month comes as 1 to 12 while Calendar counts from 0, so "3" sets MONTH to 2
                // (March).
                cal.set(Calendar.MONTH, Integer.parseInt(value) - 1);
            } else if ("year".equals(key)) {
                // Only the year publishes postDate, so day and month must arrive before it. A day
                // or month that comes later changes the calendar but not postDate. The time of day
                // is zeroed to midnight in the default zone.
                cal.set(Calendar.YEAR, Integer.parseInt(value));
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                postDate = cal.getTime();
            }
        }
    }

    @Override
    public void fill(String param, String value) {
        super.fill(param, value);
        if ("descriptionSnippet".equals(param)) {
            this.snippet = value;
        } else if ("id".equals(param)) {
            this.guid = value;
        } else if ("siteJobUrl".equals(param)) {
            this.url = value;
        } else if ("locationDescription".equals(param)) {
            this.location.address = value;
        }
    }

    @Override
    public String getAdditionalParams(final Context ctx) {
        // Gets the engine registered under this job's engine name ("LinkedIn") and casts it to
        // LinkedInEngine. That works only while this name maps to that class.
        final LinkedInEngine eng = (LinkedInEngine) SearchEngine.instanceOf(ctx, engine);
        return eng.getOAuthParamsAsString();
    }

}
