// Stand-in for AdMob's AdView, which no registry serves: a plain text slot that keeps the request
// it is handed, shows its query in its colours, and fetches nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.ads.searchads.SearchAdRequest;

public class AdView extends TextView {

    public AdRequest request;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only records and displays the request; AdMob's loadAd fetches an ad over the network.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
        if (request instanceof SearchAdRequest) {
            SearchAdRequest search = (SearchAdRequest) request;
            setBackgroundColor(search.backgroundColor);
            setTextColor(search.anchorTextColor);
            setText("Ad: " + search.query);
        }
    }
}
