/*
 * Binds one job row of a search result list to its cached views and saves rating changes made on
 * the row. init looks up the row's views once and wires the rating bar. reset fills them from a
 * Job and stores it in the job field, which the rating listener later reads. A rating change
 * updates the job and writes it back through the content resolver, matched by guid.
 */
package evtetra.android.hireadroid.search;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import evtetra.android.hireadroid.JobrioConstants;
import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.dao.JobDao;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.utils.Utils;

import org.ocpsoft.pretty.time.PrettyTime;

public abstract class SearchItemHolder implements JobrioConstants {

    /**
     * Formats the post date relative to now, such as "3 days ago".
     */
    private final PrettyTime pt = new PrettyTime();

    /**
     * cached UI elements
     */
    protected TextView title;
    protected TextView snippet;
    protected TextView details;
    protected TextView date;
    protected TextView note;
    protected View noteWrapper;
    protected RatingBar rating;
    
    protected Context context;

    private View view;
    public Job job;

    public SearchItemHolder(Context ctx, View view) {
        context = ctx;
        init(ctx, view);
    }

    /**
     * The rating, snippet and note views may be absent from a layout and are null-checked; title,
     * details and date are used without checks. The rating listener is attached once and always
     * acts on whatever job the latest reset stored.
     */
    public void init(final Context ctx,View view) {
        this.view = view;
        this.rating = (RatingBar) view.findViewById(R.id.rating);
        this.title = (TextView) view.findViewById(R.id.title);
        this.snippet = (TextView) view.findViewById(R.id.snippet);
        this.details = (TextView) view.findViewById(R.id.details);
        this.date = (TextView) view.findViewById(R.id.date);
        this.note = (TextView) view.findViewById(R.id.note);
        this.noteWrapper = view.findViewById(R.id.noteWrapper);

        Utils.setDefaultTypeface(ctx, title, snippet, details, date, note);
        if (rating != null) {
            rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    onJobRatingChanged(ctx, rating, fromUser);
                }
            });
        }

        // Keeps the default typeface set just above and adds bold on top of it.
        details.setTypeface(details.getTypeface(), Typeface.BOLD);
    }

    public void reset(Job item) {
        // job is assigned before setRating below. The listener that setRating fires then sees an
        // unchanged rating and skips the database write.
        job = item;
        if (job.preferred) {
            view.setBackgroundResource(R.drawable.row_selector_preferred);
        } else {
            view.setBackgroundResource(R.drawable.row_selector);
        }
        if (rating != null) {
            rating.setRating(item.getRating());
        }
        // Titles of unread jobs, where lastReadOn is null, are bold. The style is set on the
        // typeface's normal form, since a row view may come back with a bold title.
        title.setTypeface(Typeface.create(title.getTypeface(), Typeface.NORMAL), (item.lastReadOn == null) ? Typeface.BOLD : Typeface.NORMAL);
        title.setText(Utils.isEmpty(item.title) ? "No title found" : Html.fromHtml(item.title));

        if (snippet != null)
            snippet.setText(Utils.isEmpty(item.snippet) ? "No desription found" : Html.fromHtml(item.snippet));
        details.setText(item.getDetails());
        // Shows the engine name, then the relative post date, e.g. "<engine> - 2 hours ago".
        date.setText(job.engine + " - " + pt.format(item.postDate));
        if (note != null)
            note.setText(item.note);
    }

    /**
     * Returns the rating the job had before the change. The job is updated, its URL shortened and
     * its row rewritten only when the value actually changed.
     */
    protected float onJobRatingChanged(Context ctx, float rating, boolean fromUser) {

        float oldRating = job.getRating();

        if (job != null && oldRating != rating) {

            job.setRating(rating, true);

            JobDao.shortenUrl(job, ctx);
            ctx.getContentResolver().update(JobDao.URI, job.toContentValues(), "guid=?", new String[]{job.guid});
        }
        return oldRating;
    }
}
