// Stand-in for Google Play services' Api: a token naming a service that a GoogleApiClient is
// built with (e.g. LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
    /** The name is not kept. */
    public Api(String name) {
    }
}
