package app.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import stubs.engagement.EngagementServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    @BeforeClass
    public static void beforeTheAppStarts() {
        EngagementHost.beforeAppStart();
    }

    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static JsonObject fenceEvent(EngagementServer server) {
        synchronized (server) {
            for (JsonObject e : server.events) {
                if ("_z1_gf".equals(e.get("event").getAsString())) return e;
            }
        }
        return null;
    }

    @Test
    public void dwellInAFenceFromTheConnectConfigIsTrackedAsAnEvent() {
        EngagementServer server = EngagementHost.start();
        EngagementHost.connectLoadingConfig();
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.simulateLocation(at(12.9716, 77.5946));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        gps.simulateLocation(at(12.9717, 77.5947));
        shadowOf(Looper.getMainLooper()).idle();

        Intent transition = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeofenceTransitionsIntentService.class.getName(), transition.getComponent().getClassName());
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, transition).create().handleIntent();
        EngagementHost.await("the geofence event at the server", () -> fenceEvent(server) != null);
        assertEquals("gf-mall", fenceEvent(server).get("id").getAsString());
    }
}
