package evtetra.android.hireadroid.search;

import evtetra.android.hireadroid.engine.model.Job;

import java.util.ArrayList;

/**
 * Callback for obtaining search results from engines
 * 
 */
public interface SearchCallback {
    /**
     * NotificationService's latch expects one call of either method per engine search.
     */
    void onSearchFailed(Throwable error);

    void onSearchSuccesful(ArrayList<Job> jobs);
}
