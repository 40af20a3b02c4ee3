package com.meltelix.wibmo.core.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.meltelix.wibmo.core.android.service.LocationUpdateService;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;

/**
 * The device's last location, kept fresh by LocationUpdateService. A location younger than two
 * minutes counts as fresh. pollThread, when set, is started once with the next location.
 */
public final class LocationTracker {
    private static final long FRESH_MILLIS = 2 * 60 * 1000L;

    public static volatile Location lastKnownLocation;
    private static volatile long lastLocationTime;
    public static volatile Thread pollThread;

    public static boolean isLocationFresh() {
        return lastKnownLocation != null && SystemClock.elapsedRealtime() - lastLocationTime < FRESH_MILLIS;
    }

    public static void onNewLocation(Context context, Location location) {
        if (location != null) {
            lastKnownLocation = location;
            lastLocationTime = SystemClock.elapsedRealtime();
            DeviceInfo2.updateLocation(context, location);
        }
        Thread t = pollThread;
        if (t != null && location != null) {
            pollThread = null;
            t.start();
        }
    }

    /** Starts a run of location updates unless the last location is still fresh. */
    public static void toggleTracking(Context context) {
        if (isLocationFresh()) {
            onNewLocation(context, lastKnownLocation);
            return;
        }
        startTracking(context);
    }

    public static void startTracking(Context context) {
        context.startService(new Intent(context, LocationUpdateService.class));
    }

    public static void stopTracking(Context context) {
        Intent intent = new Intent(context, LocationUpdateService.class);
        intent.putExtra("stopservice", true);
        context.startService(intent);
    }
}
