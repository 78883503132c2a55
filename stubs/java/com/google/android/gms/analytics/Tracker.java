// Stand-in for Google Play services' analytics Tracker: keeps the current screen name and
// records every hit sent, instead of sending it. The screen name set on the tracker goes with
// each later hit under "&cd" (unless the hit has its own).
// Test hooks: getSentHits(), getScreenName().
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    private final String trackingId;
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(hit);
        if (screenName != null && !copy.containsKey("&cd")) {
            copy.put("&cd", screenName);
        }
        sentHits.add(Collections.unmodifiableMap(copy));
    }

    /** Test hook: the hits sent so far, oldest first (a copy). */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(sentHits));
    }

    /** Test hook: the screen name last set. */
    public synchronized String getScreenName() {
        return screenName;
    }

    @Override
    public String toString() {
        return "Tracker{" + trackingId + "}";
    }
}
