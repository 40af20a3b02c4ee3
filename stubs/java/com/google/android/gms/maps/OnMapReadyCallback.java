/* Stand-in for Google Play Services (not served by any registry): the map-ready callback. Only the members the app calls. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
