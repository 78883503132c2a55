// Stand-in for Google Play services' BitmapDescriptor: an image for a marker. The app only
// stores and passes it; this one keeps the drawable resource id it was made from, so a test
// can see which icon a marker shows.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Test hook: the drawable resource id given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}
