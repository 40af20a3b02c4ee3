/*
 * Registers server-configured circular geofences with Google Play Services and turns the device's
 * last known position into a locality name. Session fills the static appContext, config and
 * geocoder, then calls registerGeofences. registerGeofences builds the fence list and calls
 * connectClient once fine-location permission is held. When the client connects, onConnected adds
 * all fences with a PendingIntent aimed at GeofenceTransitionsIntentService and reverse-geocodes
 * the last location into DeviceInfo2's origin id. The one shared instance is the connection and
 * result callback for every client built.
 */
package app.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class DeviceGeoFence implements
	     GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
	     ResultCallback {
	/**
	 * Replaced on each registerGeofences call and read by getGeofencingRequest when the client
	 * connects.
	 */
	private static ArrayList<Geofence> geofences;
	/**
	 * Built once and then reused, so every add request targets the same PendingIntent.
	 */
	private static PendingIntent geofenceIntent;
	private static DeviceGeoFence instance;
	private static GoogleApiClient apiClient;
	/**
	 * Set by Session before registerGeofences runs; onConnected uses it for the reverse lookup.
	 */
	Geocoder geocoder;
	static Map<String, Object> config;
	static Context appContext;
	private Location lastLocation;
	/**
	 * Single thread that runs the permission poll.
	 */
	final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	
	static {
		instance = new DeviceGeoFence();
    }
    
    public static DeviceGeoFence getInstance() {
    	return instance;
    }
    
    enum ConfigFields {
		geofence
	}
    
    /**
     * Each map needs String values under "id", "lat", "long" and "r". A non-numeric lat, long or
     * radius makes the parse throw, which leaves the loop and skips the connect. Example: {id=a,
     * lat=48.1, long=11.5, r=200} gives a 200 m circle that fires after one minute inside.
     */
    final void registerGeofences(ArrayList<Map<String, Object>> geofencing){
    	geofences = new ArrayList<Geofence>();
	    for(int i=0;i<geofencing.size();i++){
	    	geofences.add(new Geofence.Builder()
	        .setRequestId((String) geofencing.get(i).get("id"))
	        .setCircularRegion(
        			Double.parseDouble((String) geofencing.get(i).get("lat")),
        			Double.parseDouble((String) geofencing.get(i).get("long")),
	                Float.parseFloat((String) geofencing.get(i).get("r"))
	        )
	        .setLoiteringDelay(60000)
	        .setExpirationDuration(Geofence.NEVER_EXPIRE)
	        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL)
	        .build());
	    }
		
		if(ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Only an Activity can ask for the permission; with the Application context the check below waits for it.
			if(appContext instanceof Activity)
			ActivityCompat.requestPermissions((Activity)appContext,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},1);
			
			// until the permission is granted, check it again every 30 minutes
			Runnable permissionCheck =  new Runnable(){
				public final void run(){
					if(ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
						DeviceGeoFence.getInstance();
						connectClient();
						scheduler.shutdown();
					}
				}
			};
			// The first check runs 30 minutes after this call, then every 30 minutes until the
			// permission appears.
			scheduler.scheduleAtFixedRate(permissionCheck, 30, 30, TimeUnit.MINUTES);
		}else{
			connectClient();
		}
    }
    
    /**
     * Drops a connected client before building a fresh one; connect() returns at once and
     * onConnected runs when the connection is up.
     */
    static void connectClient(){
    	if(apiClient != null && apiClient.isConnected()){
    		apiClient.disconnect();
    	}
    	
    	apiClient = new GoogleApiClient.Builder(appContext)
        	.addApi(LocationServices.API)
        	.addConnectionCallbacks(instance)
        	.addOnConnectionFailedListener(instance)
    		.build();
    	apiClient.connect();
    }
	
	@Override
	public final void onConnected(Bundle arg0) {
		
		// The result of adding the fences arrives in onResult.
		LocationServices.GeofencingApi.addGeofences(
                apiClient,
                getGeofencingRequest(),
                getGeofencePendingIntent()
        ).setResultCallback(instance);
		
		// Null when no location fix is known, in which case the origin id is left as it is.
		lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		if(lastLocation!=null){
			List<Address> addrs;
			try {
				// Blocks for a network lookup and may throw, which is caught below; at most one
				// address is asked for, and a null locality is stored as is.
				addrs = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
				if(addrs.size()>0){
					DeviceInfo2.setOriginId(addrs.get(0).getLocality());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void onConnectionFailed(ConnectionResult arg0) {}

	@Override
	public final void onConnectionSuspended(int arg0) {}

	/**
     * Receives the result of adding the geofences.
     */
	@Override
	public final void onResult(Result result) {
	    result.toString();
	}
	
	
	private GeofencingRequest getGeofencingRequest() {
	    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
	    // With the dwell trigger, a device already inside a fence when it is added also fires
	    // after the loitering delay.
	    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL );
	    builder.addGeofences(geofences);
	    return builder.build();
	}
	
	private PendingIntent getGeofencePendingIntent() {
	    if (geofenceIntent != null) {
	        return geofenceIntent;
	    }
	    Intent intent = new Intent(appContext, GeofenceTransitionsIntentService.class);
	    geofenceIntent = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    return geofenceIntent;
	}
}
