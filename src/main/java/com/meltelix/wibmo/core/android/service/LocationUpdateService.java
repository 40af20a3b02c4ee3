/*
 * Collects a short burst of fused location fixes and then stops itself. onStartCommand begins a
 * run unless one is already active or the tracked location is still fresh. A run connects the
 * Google API client built in onCreate and arms a 30-second timer. onConnected checks the
 * fine-location permission, feeds the last known location to LocationTracker and requests updates.
 * The listener forwards each fix and ends the run on a fix accurate to 30 metres or after 31
 * seconds. These stop paths all go through shutdown, which releases the client and timer,
 * reverse-geocodes into DeviceInfo2 and starts LocationTracker's pending poll thread.
 */
package com.meltelix.wibmo.core.android.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.LocationTracker;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public class LocationUpdateService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private LocationChangeListener locationListener;

    /**
     * Zero means no run is in progress. onStartCommand sets it when arming the timer, and the
     * listener sets it if a fix arrives while it is zero. onDestroy resets it. It is static, so it
     * is shared across service instances.
     */
    private static long startTimeMillis = 0;

    /**
     * Pending 30-second timeout, static like the start time; it is non-null while a run is armed
     * and is cleared by shutdown.
     */
    private static Subscription timeoutSubscription = null;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // An intent with the "stopservice" extra set to true ends any current run; a null intent
        // counts as a normal start.
        boolean shutdown = intent != null ? intent.getBooleanExtra("stopservice", false) : false;

        if (shutdown) {
            shutdown();
        } else {
            // A new run is armed only when none is active, so repeated starts during a run do not
            // push back the 30-second timeout.
            if (startTimeMillis == 0L || timeoutSubscription == null) {
                // A fresh tracked location skips collection, but shutdown still geocodes and
                // starts the poll thread.
                if (LocationTracker.isLocationFresh()) {
                    shutdown();
                } else {
                    if (locationListener == null) {
                        locationListener = new LocationChangeListener();
                    }

                    // onCreate runs before onStartCommand, so apiClient is set here. connect is
                    // skipped when the client is already connected.
                    if (apiClient != null && !apiClient.isConnected()) {
                        apiClient.connect();
                    }

                    // Any leftover timer is cancelled before a new one replaces it, so only one
                    // timeout can fire.
                    if (timeoutSubscription != null) {
                        timeoutSubscription.unsubscribe();
                        timeoutSubscription = null;
                    }

                    startTimeMillis = System.currentTimeMillis();
                    // Give up on location updates after 30 seconds
                    timeoutSubscription = Observable.timer(30L, TimeUnit.SECONDS)
                            .onBackpressureBuffer()
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new Observer() {
                                @Override
                                public final void onCompleted() {
                                }

                                @Override
                                public final void onError(Throwable e) {
                                }

                                @Override
                                public final void onNext(final Object aLong) {
                                    // The timer is observed on the main thread, so shutdown runs
                                    // there once the 30 seconds elapse.
                                    shutdown();
                                }
                            });
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }

    @Override
    public void onDestroy() {
        // Resetting the shared start time lets the next onStartCommand arm a new run.
        startTimeMillis = 0L;

        super.onDestroy();
    }

    /**
     * Tears down in a fixed order. Location updates are removed while the client is still
     * connected, then the client is disconnected and the timer cancelled. Geocoding and the poll
     * thread start before stopSelf. It can be reached more than once per run, so each step first
     * checks for null or connection state.
     */
    public final void shutdown() {
        if (apiClient != null && locationListener != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
            }
            locationListener = null;
        }

        if (apiClient != null) {
            if (apiClient.isConnected() || apiClient.isConnecting()) {
                apiClient.disconnect();
            }
        }

        if (timeoutSubscription != null) {
            timeoutSubscription.unsubscribe();
            timeoutSubscription = null;
        }

        startGeocoding();

        // The tracker's poll thread is started once and then cleared, since a Thread can only be
        // started once.
        if (LocationTracker.pollThread != null) {
            LocationTracker.pollThread.start();
            LocationTracker.pollThread = null;
        }

        stopSelf();
    }

    /**
     * Runs on its own thread because Geocoder lookups block. It uses whatever
     * LocationTracker.lastKnownLocation holds at that moment and does nothing when that is null.
     */
    private void startGeocoding() {
        new Thread() {
            @Override
            public final void run() {
                try {
                    Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.ENGLISH);
                    String postalCode = null;

                    Location lastLocation = LocationTracker.lastKnownLocation;
                    if (lastLocation != null) {
                        String address = null;

                        List<Address> addressList = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation
                                .getLongitude(), 1);
                        if (addressList != null && !addressList.isEmpty()) {
                            StringBuilder strReturnedAddress = new StringBuilder();
                            // Joins all address lines of the first result with ", ", while also
                            // keeping the last line alone in address for the postal-code fallback.
                            // A getMaxAddressLineIndex of -1 skips the loop and leaves address
                            // null.
                            for (int i = 0; i <= addressList.get(0).getMaxAddressLineIndex(); i++) {
                                if (i != 0) {
                                    strReturnedAddress.append(", ");
                                }
                                strReturnedAddress.append(addressList.get(0).getAddressLine(i));
                                address = addressList.get(0).getAddressLine(i);
                            }

                            new StringBuilder().append("Add Info: ").append(strReturnedAddress.toString());
                            if (DeviceInfo2.getDeviceInfo(getApplicationContext()) != null) {
                                DeviceInfo2.getDeviceInfo(getApplicationContext()).address = addressList.get(0);
                            }

                            postalCode = addressList.get(0).getPostalCode();
                        }
                        if (postalCode == null) {
                            // Fall back to the last word of the last address line if it is numeric
                            if (address != null) {
                                try {
                                    // Example: a last line ending in "Springfield 12345" yields
                                    // "12345", while a last word like "Springfield" fails parsing
                                    // and leaves postalCode null.
                                    int i = address.lastIndexOf(" ");
                                    if (i != -1) {
                                        address = address.substring(i + 1);
                                    }
                                    Long.parseLong(address);
                                    postalCode = address;
                                } catch (NumberFormatException e) {
                                }
                            }

                            // "0" stands for an unknown postal code, so a location that is present
                            // always ends with a postal code written below.
                            if (postalCode == null) {
                                postalCode = "0";
                            }
                        }
                        DeviceInfo2.getDeviceInfo(getApplicationContext()).postalCode = postalCode;
                    }
                } catch (Throwable t) {
                    // Geocoder I/O failures and any other Throwable are sent to Bugsnag, so the
                    // thread does not crash.
                    Bugsnag.notify(t);
                }
            }
        }.start();
    }

    /**
     * Receives fused updates; every non-null fix goes to LocationTracker before the stop checks,
     * so the last fix of a run is recorded too.
     */
    private final class LocationChangeListener implements LocationListener {

        @Override
        public final void onLocationChanged(final Location location) {

            if (location != null) {
                LocationTracker.onNewLocation(getApplicationContext(), location);

                if (startTimeMillis != 0L) {
                    // Stops once 31 seconds have passed since the start time, or on any fix
                    // accurate to 30 metres or better. For example, a 12 m fix at 10 seconds ends
                    // the run, while a 50 m fix at 10 seconds keeps it going.
                    if ((System.currentTimeMillis() - startTimeMillis) >= 31000) {
                        shutdown();
                    } else if (location.getAccuracy() <= 30f) {
                        shutdown();
                    }
                } else {
                    startTimeMillis = System.currentTimeMillis();
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        // Without a connection no updates can arrive, so the run ends at once.
        shutdown();
    }

    @Override
    public void onConnected(final Bundle bundle) {
        // Without fine-location permission nothing is requested and the run ends.
        if (PermissionUtils.checkPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            shutdown();
        } else {
            locationRequest = LocationRequest.create();
            // Balanced-power priority, with updates about every 8 seconds and no faster than every
            // 4.
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setInterval(8 * 1000);
            locationRequest.setFastestInterval(4 * 1000);

            try {
                // The cached last location, which may be null, goes to the tracker before updates
                // are requested. Geocoding starts here only when DeviceInfo2 has no address yet.
                Location current = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                LocationTracker.onNewLocation(getApplicationContext(), current);

                if (DeviceInfo2.getDeviceInfo(getApplicationContext()).address == null) {
                    startGeocoding();
                }

                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
            } catch (Throwable t) {
                // Failures from the fused API are reported to Bugsnag, and the run then waits for
                // the 30-second timeout to end it.
                Bugsnag.notify(t);
            }
        }
    }

    @Override
    public void onConnectionSuspended(final int i) {

    }
}
