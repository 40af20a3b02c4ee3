/* Stand-in for Google Play Services (not served by any registry): an API handle. Only the members the app calls. */
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) { this.name = name; }

    public String getName() { return name; }
}
