// Stand-in for Google Analytics (see GoogleAnalytics): send logs each hit's category, action and
// label.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    static final String TAG = "Tracker";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, trackingId + " " + hit.get(HitBuilders.CATEGORY) + "/" + hit.get(HitBuilders.ACTION)
                + " " + hit.get(HitBuilders.LABEL));
    }
}
