package app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.util.ZineoneHelper;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.main.MyApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.engagement.EngagementServer;

/** The SDK as the app's start (MyApplication, from the manifest) starts it. */
@RunWith(RobolectricTestRunner.class)
public class SessionEventsTest {

    private static JsonObject event(EngagementServer server, String name) {
        synchronized (server) {
            for (JsonObject e : server.events) {
                if (name.equals(e.get("event").getAsString())) return e;
            }
        }
        return null;
    }

    @BeforeClass
    public static void beforeTheAppStarts() {
        EngagementHost.beforeAppStart();
    }

    @Test
    public void appStartConnectsAndTheLoggedInUsersEventIsFlushedWithAppStartAndDeviceProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        EngagementServer server = EngagementServer.start();
        Session session = Session.getInstance();
        EngagementHost.await("the app's connect", () -> session.connected && session.originReady);

        // After a login the app keeps the account's hash (GcmHandler), and CacheService identifies the user with it;
        // the seed user's hash holds "/" and "+", which the SDK puts in the connect path as they are
        String user = com.meltelix.wibmo.core.android.Base64Hasher.hashBase64("510000000001");
        assertTrue(user, user.contains("/") && user.contains("+"));
        app.getSharedPreferences("GCM_PREF", Context.MODE_PRIVATE).edit().putString("pc_ac_num", user).commit();
        ZineoneHelper.identifySession(app);
        EngagementHost.await("the user's connect", () -> server.profileId(user) != null && server.profileId(user).equals(session.profileId));

        WibmoEvent paid = new WibmoEvent();
        paid.setEventType(WibmoEvent.TYPE_TXN);
        paid.setStatus(WibmoEvent.STATUS_PASS);
        paid.setMerchantName("Power Co");
        WibmoEventService.enqueueEvent(app, "billPaid", paid);
        Intent queued = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(WibmoEventService.class, queued).create().handleIntent();
        EngagementHost.await("billPaid at the server", () -> event(server, "billPaid") != null);

        JsonObject e = event(server, "billPaid");
        assertEquals(server.profileId(user), e.get("profileId").getAsString());
        assertEquals(Session.originId, e.get("_z1_origin").getAsString());
        assertEquals("true", e.get("Status").getAsString());
        assertEquals("Power Co", e.get("MerchantName").getAsString());
        assertEquals("device-1", e.getAsJsonObject("z1_profile").get("device_id").getAsString());
        assertEquals("2.8.0", e.get("z1SDKVersion").getAsString());
        assertTrue(event(server, "appStart") != null);
    }
}
