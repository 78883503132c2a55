// Stand-in for Google Play services' fused location provider (the type of
// LocationServices.FusedLocationApi). This machine has no device location: there is no last
// known location, and requested updates never arrive. Both calls need a connected client,
// as the real ones do.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    /** Always null: no location has been fixed on this device. */
    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        return null;
    }

    /** Accepted; no fix ever comes, so the listener is never called. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        checkConnected(client);
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
