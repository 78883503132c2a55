// Stand-in for Google Play services' LocationRequest: how often and how precisely location
// updates are wanted. FusedLocationProviderApi picks the provider from the priority and asks
// Android for updates at the interval.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority;
    long interval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** Accepted; Android's LocationManager takes only the interval. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
