/*
 * Receives geofence transition intents from Play Services on a worker thread. It reports each
 * dwell transition as a "_z1_gf" event whose "id" holds the IDs of the triggering fences; errors
 * are logged and other transitions ignored.
 */
package app.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofenceTransitionsIntentService extends IntentService {

	public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIS");
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		// An error event carries no transition, so it is only logged.
		if (geofencingEvent.hasError()) {
			String errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
			Log.e("GeofenceTransitionsIS", errorMessage);
		} else {
			int geofenceTransition = geofencingEvent.getGeofenceTransition();
			if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
				List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
				Map<String,Object> eventData = new HashMap<String,Object>();
				// gfi counts the position so only the last ID goes without a separator: fences a
				// and b give "a, b".
				int gfi = 0;
				String ids = "";
				for( Geofence gf : triggeringGeofences){
					gfi++;
					if(gfi==triggeringGeofences.size()){
						ids+=gf.getRequestId();
					}else{
						ids+=gf.getRequestId()+", ";
					}
				}
				eventData.put("id", ids);
				SdkEntry.trackEvent("_z1_gf", eventData); 
			}
		}
	}
}
