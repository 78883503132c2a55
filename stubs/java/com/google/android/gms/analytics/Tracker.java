// Stand-in for Google Play services' analytics Tracker: takes a screen name and hits and does
// nothing with them; nothing is sent or kept.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
