/* Stand-in for Google Play Services (not served by any registry): a marker description. Only the members the app calls. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng p) { position = p; return this; }

    public MarkerOptions title(String t) { title = t; return this; }

    public MarkerOptions snippet(String s) { snippet = s; return this; }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }
}
