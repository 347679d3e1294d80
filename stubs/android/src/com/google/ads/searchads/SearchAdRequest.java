// Stand-in for AdMob's SearchAdRequest, which no registry serves: it keeps what it is handed.
package com.google.ads.searchads;

import com.google.ads.AdRequest;

public class SearchAdRequest extends AdRequest {

    public String customChannels;
    public int backgroundColor;
    public int anchorTextColor;
    public String query;

    public void setCustomChannels(String channels) {
        customChannels = channels;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setAnchorTextColor(int color) {
        anchorTextColor = color;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
