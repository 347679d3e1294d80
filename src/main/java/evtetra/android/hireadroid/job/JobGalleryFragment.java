/*
 * Shows a compact card for one job as a gallery page. A tap posts this page's position, as an
 * Integer, on the shared bus. While the fragment is resumed, any Job.UpdateAction addressed to its
 * position refreshes the card from holder.job.read(). The holder clips titles to two lines with an
 * ending ellipsis.
 */
package evtetra.android.hireadroid.job;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import evtetra.android.hireadroid.JobrioConstants;
import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.search.SearchItemHolder;
import evtetra.android.hireadroid.utils.CacheManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.squareup.otto.Subscribe;

public class JobGalleryFragment extends SherlockFragment implements JobrioConstants {

    public Holder holder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.job_gallery_item, container, false);
        final Job job = (Job) getArguments().getSerializable("job");
        holder = new Holder(getActivity(), view);
        holder.reset(job);
        view.setTag(holder);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onJobItemClick(view);
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        CacheManager.instanceOf(getActivity()).getBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CacheManager.instanceOf(getActivity()).getBus().register(this);
    }

    protected void onJobItemClick(View view) {
        final Activity activity = getActivity();
        // Nothing is posted once the activity is finishing, and the boxed Integer position reaches
        // only subscribers of Integer.
        if (activity != null && !activity.isFinishing())
            CacheManager.instanceOf(activity).getBus().post(getArguments().getInt("position"));
    }

    @Subscribe
    public void onReceiveJobUpdate(Job.UpdateAction op) {
        int myPosition = getArguments().getInt("position");
        // Any action code for this position triggers a refresh, not only job updates.
        if (holder != null && myPosition == op.position) {
            holder.reset(holder.job.read());
        }
    }

    public static class Holder extends SearchItemHolder {

        public Holder(Context ctx, View view) {
            super(ctx, view);
        }

        @Override
        public void init(Context ctx, View view) {
            super.init(ctx, view);
            title.setLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
