// Stand-in for Google Analytics (the analytics service is not rebuilt here), written for this
// project's callers only; not the real library.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Sends nothing anywhere: each hit is only written to the log.
 */
public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        // Unlike in the library, this is not added to hits and is only named in the log.
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", trackingId + " screen " + screenName + " hit " + hit);
    }
}
