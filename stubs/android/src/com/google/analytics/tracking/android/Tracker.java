// Stand-in for Google Analytics' Tracker: it keeps the events it is handed and sends nothing.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    /** Each event as {category, action, label, value}. */
    public final List<Object[]> events = new ArrayList<Object[]>();

    /**
     * Only keeps the event, whereas the real Tracker sends it to Google Analytics.
     */
    public void sendEvent(String category, String action, String label, Long value) {
        events.add(new Object[] { category, action, label, value });
    }
}
