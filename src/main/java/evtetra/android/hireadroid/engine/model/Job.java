/*
 * Holds one job posting as it comes from any of several search engines, together with the user's
 * own data on it (note, rating, read time), and turns it into a content-provider row or a display
 * text. A subclass is made by instanceOf from an engine name. The engine's parsing code then feeds
 * it name/value pairs through fill and fillParam, and calls onJobCreated for the final touches.
 * toContentOp and toContentValues write the fields to JobDao.URI. toHtml, toText and getDetails
 * build the strings shown to the user. The dirty flag is set by read and setRating and marks a job
 * that has user changes.
 */
package evtetra.android.hireadroid.engine.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import evtetra.android.hireadroid.JobrioException;
import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.model.ContentConvertible;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;
import evtetra.android.hireadroid.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

public abstract class Job implements ContentConvertible {

    private static final long serialVersionUID = 4168296974804660328L;

    public String engine;

    public Search search = new Search();

    /**
     * -1 means the job has no stored row yet, and toContentOp then builds an insert instead of an
     * update.
     */
    public int _id = -1;

    public String guid;

    public String url;

    public String shortUrl;

    public String title;

    public String snippet;

    public Location location = new Location();

    public String company;

    public Date postDate;

    public String note;

    public boolean preferred;

    public boolean notified;

    public String source;

    public Date lastReadOn;

    private float rating;

    public int sortIdx;

    /**
     * Transient, so it is not serialized: a deserialized job always starts clean.
     */
    public transient boolean dirty;

    /**
     * Does nothing by default; each engine's subclass maps the param names it knows onto fields
     * and ignores the rest.
     */
    public void fill(String param, String value) {
    }

    public void fillParam(String param, String key, String value) {
    }

    /**
     * The class name is built from this package, the engine name and the suffix "Job", so
     * "Monster" gives engine.model.MonsterJob. The class needs a public constructor taking a
     * Search, and it gets a new, empty Search. Any reflection failure, including an exception
     * thrown by the constructor, is wrapped in a JobrioException.
     */
    public static Job instanceOf(final String engineName) {
        try {
            Class<?> c = Class.forName(Job.class.getPackage().getName() + "." + engineName + "Job");
            Constructor<?> ctor = c.getConstructor(Search.class);
            return (Job) ctor.newInstance(new Search());
        } catch (ClassNotFoundException e) {
            throw new JobrioException(e);
        } catch (InstantiationException e) {
            throw new JobrioException(e);
        } catch (IllegalAccessException e) {
            throw new JobrioException(e);
        } catch (NoSuchMethodException e) {
            throw new JobrioException(e);
        } catch (IllegalArgumentException e) {
            throw new JobrioException(e);
        } catch (InvocationTargetException e) {
            throw new JobrioException(e);
        }
    }

    public Job(Search search) {
        this.search = search;
    }

    public float getRating() {
        return rating;
    }

    /**
     * Stamps the current time as the read time and marks the job dirty. It returns this so calls
     * can be chained.
     */
    public Job read() {
        lastReadOn = new Date();
        dirty = true;
        return this;
    }

    /**
     * Only the first extra argument counts. setRating(4f) clears dirty, setRating(4f, true) sets
     * it, and setRating(4f, true, false) also sets it.
     */
    public void setRating(float rating, boolean... dirty) {
        this.rating = rating;
        this.dirty = dirty == null || dirty.length == 0 ? false : dirty[0];
    }

    public ContentProviderOperation toContentOp() {
        ContentProviderOperation o = null;
        if (_id == -1) {
            o = ContentProviderOperation.newInsert(JobDao.URI).withValues(toContentValues()).build();
        } else {
            o = ContentProviderOperation.newUpdate(JobDao.URI).withValues(toContentValues()).build();
        }
        return o;
    }

    /**
     * Dates are stored as epoch milliseconds, with null stored as 0. searchGuid is written only
     * when a search is attached. The location's columns are merged into the same row.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("company", company);
        values.put("engine", engine);
        values.put("rating", rating);
        values.put("lastReadOn", getTime(lastReadOn));
        values.put("note", note);
        values.put("postedDate", getTime(postDate));
        values.put("preferred", preferred);
        values.put("shortUrl", shortUrl);
        values.put("snippet", snippet);
        values.put("source", source);
        values.put("title", title);
        values.put("url", url);
        if (this.search != null) {
            values.put("searchGuid", search.getGuid());
        }
        values.put("sortIdx", sortIdx);
        ContentValues loc = location.toContentValues();
        // The radius key is removed, so the job row gets every location column except radius.
        loc.remove("radius");
        values.putAll(loc);
        return values;
    }

    private static long getTime(final Date date) {
        return date == null ? 0 : date.getTime();
    }

    public String toHtml() {
        // The snippet is shortened the same way as in toText, so a snippet equal to the title
        // gives an empty paragraph.
        return "<a href='" + url + "'>" + title + "</a><p>" + shortenSnippet() + "</p>";
    }

    public Spanned toText(boolean extended) {
        // A short link goes on the title line followed by ". ". A full url gets a line of its own.
        // Lines are split by <br>, since Html.fromHtml folds a plain newline into a space.
        String url = Utils.isEmpty(shortUrl) ? this.url + "<br>" : shortUrl + ". ";
        String snip = extended ?
                snippet + (Utils.isEmpty(note) ? "" : " <br>Note: " + note) :
                shortenSnippet() + "<br>By http://app.example";
        String text = url + title + "<br>" + snip;
        return Html.fromHtml(text);
    }

    /**
     * Returns "" when the snippet is empty or equal to the title. Otherwise title must be
     * non-null, since its length sets the cut.
     */
    private String shortenSnippet() {
        String snip = "";
        if (!Utils.isEmpty(snippet) && !snippet.equals(title)) {
            // Title and snippet share 92 characters. For example, a 30-character title leaves 62
            // snippet characters, and longer snippets are cut there with an ellipsis added. A title
            // of 92 or more leaves just the ellipsis.
            int length = Math.max(0, 92 - title.length());
            snip = snippet.length() > length ?
                    snippet.substring(0, length) + "\u2026" : // '...'
                    snippet;
        }
        return snip;
    }

    @Override
    public String toString() {
        return "Job [guid=" + guid +
                ", lastReadOn=" + lastReadOn +
                ", title=" + title +
                ", url=" + url + "]";
    }

    /**
     * Override to perform post job instantiation cleanup tasks
     */
    public void onJobCreated() {
    }

    /**
     * Pairs a list position with an action code; the codes themselves are not defined here.
     */
    public static class UpdateAction {
        public int position;
        public int action;

        public UpdateAction(final int position, final int action) {
            this.position = position;
            this.action = action;
        }
    }

    /**
     * Joins company and address with " - ", for example "Acme - Boston". Either part alone is
     * shown without the separator, and with neither the result is "".
     */
    public String getDetails() {
        final StringBuilder details = new StringBuilder();
        if (!TextUtils.isEmpty(company)) {
            details.append(company);
        }
        final String address = location.toString();
        final boolean hasAddress = !Utils.isEmpty(address);
        if (details.length() > 0 && hasAddress) {
            details.append(" - ");
        }
        if (hasAddress) {
            details.append(address);
        }
        return details.toString();
    }

    public String getAdditionalParams(final Context ctx) {
        // Returns null by default. Subclasses may return extra parameters, as LinkedInJob does
        // with its OAuth string.
        return null;
    }

}
