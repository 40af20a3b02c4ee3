/* Stand-in for Google Play Services (not served by any registry): a map position. Only the members the app calls. */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() { return "lat/lng: (" + latitude + "," + longitude + ")"; }
}
