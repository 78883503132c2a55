// Stand-in for Google Play services' BitmapDescriptorFactory: makes a marker image from a
// drawable resource id (the id is kept; no bitmap is decoded).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
