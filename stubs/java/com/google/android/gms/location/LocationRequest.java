/* Stand-in for Google Play Services (not served by any registry): a location request. Only the members the app calls. */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }

    public LocationRequest setInterval(long millis) { interval = millis; return this; }

    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }

    public int getPriority() { return priority; }

    public long getInterval() { return interval; }

    public long getFastestInterval() { return fastestInterval; }
}
