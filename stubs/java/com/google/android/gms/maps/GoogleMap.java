/* Stand-in for Google Play Services (not served by any registry): a map: keeps its markers and camera; nothing is drawn (no map renderer here). Only the members the app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float zoom = 2f;

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        markers.add(m);
        return m;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public LatLng getCameraTarget() { return cameraTarget; }

    public float getZoom() { return zoom; }
}
