/* Stand-in for Google Play Services (not served by any registry): geofencing over platform location updates: a device that stays inside a fence for its loitering delay (SystemClock.elapsedRealtime) fires the PendingIntent with a dwell transition. Only the members the app calls. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final List<Geofence.Circle> fences = new ArrayList<>();
    private final Map<String, Long> insideSince = new HashMap<>();
    private final Map<String, PendingIntent> intents = new HashMap<>();
    private Context context;
    private android.location.LocationListener watcher;

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        context = client.getContext();
        for (Geofence g : request.getGeofences()) {
            Geofence.Circle c = (Geofence.Circle) g;
            fences.add(c);
            intents.put(c.requestId, intent);
        }
        if (watcher == null) {
            watcher = new android.location.LocationListener() {
                @Override public void onLocationChanged(Location location) { check(location); }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
                @Override public void onProviderEnabled(String provider) { }
                @Override public void onProviderDisabled(String provider) { }
            };
            LocationManager lm = FusedLocationProviderApi.manager(client);
            try {
                for (String p : lm.getAllProviders()) {
                    if (!LocationManager.PASSIVE_PROVIDER.equals(p)) lm.requestLocationUpdates(p, 0L, 0f, watcher, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                watcher = null;
                return new PendingResult<>(new Status(1000));
            }
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    synchronized void check(Location location) {
        long now = SystemClock.elapsedRealtime();
        float[] d = new float[1];
        for (Geofence.Circle c : fences) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), c.latitude, c.longitude, d);
            if (d[0] > c.radius) {
                insideSince.remove(c.requestId);
                continue;
            }
            Long since = insideSince.get(c.requestId);
            if (since == null) {
                insideSince.put(c.requestId, now);
            } else if (since >= 0 && now - since >= c.loiteringDelay && (c.transitionTypes & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) {
                insideSince.put(c.requestId, -1L);
                Intent fill = new Intent();
                fill.putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_DWELL);
                fill.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, new ArrayList<>(java.util.Collections.singletonList(c.requestId)));
                try {
                    intents.get(c.requestId).send(context, 0, fill);
                } catch (PendingIntent.CanceledException e) {
                    intents.remove(c.requestId);
                }
            }
        }
    }
}
