/* Stand-in for Google Play Services (not served by any registry): the location services entry point. Only the members the app calls. */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api<Object> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() { }
}
