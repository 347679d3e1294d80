// Stand-in for Google Analytics' EasyTracker, which no registry serves: it keeps what it is handed
// and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    /** Activities started and not yet stopped. */
    public final List<Activity> started = new ArrayList<Activity>();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    /**
     * Only lists the activity; the real activityStart reports the screen to Google Analytics.
     */
    public void activityStart(Activity activity) {
        started.add(activity);
    }

    public void activityStop(Activity activity) {
        started.remove(activity);
    }
}
