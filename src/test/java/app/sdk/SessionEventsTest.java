package app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import stubs.engagement.EngagementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionEventsTest {

    private static JsonObject event(EngagementServer server, String name) {
        synchronized (server) {
            for (JsonObject e : server.events) {
                if (name.equals(e.get("event").getAsString())) return e;
            }
        }
        return null;
    }

    @Test
    public void eventOfTheIdentifiedUserIsFlushedWithAppStartAndDeviceProfile() {
        EngagementServer server = EngagementHost.start();
        Map<String, Object> data = new HashMap<>();
        data.put("amount", 250);
        SdkEntry.trackEvent("billPaid", data);
        EngagementHost.await("billPaid at the server", () -> event(server, "billPaid") != null);

        JsonObject e = event(server, "billPaid");
        assertEquals(server.profileId(EngagementHost.USER), e.get("profileId").getAsString());
        assertEquals(Session.originId, e.get("_z1_origin").getAsString());
        assertEquals("device-1", e.getAsJsonObject("z1_profile").get("device_id").getAsString());
        assertEquals("2.8.0", e.get("z1SDKVersion").getAsString());
        assertTrue(event(server, "appStart") != null);
    }
}
