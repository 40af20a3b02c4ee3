package app.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.JsonObject;
import com.meltelix.wibmo.fcm.MyInstanceIDListenerService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sdk.EngagementHost;
import app.widget.Container;
import stubs.engagement.EngagementServer;

/** Push as the app (MyApplication, from the manifest) takes it: its token from the Firebase service, pushes by the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @BeforeClass
    public static void beforeTheAppStarts() {
        EngagementHost.beforeAppStart();
    }

    private static boolean reported(EngagementServer server, String actionId, String state) {
        synchronized (server) {
            for (JsonObject r : server.actionResponses) {
                if (r.has("actionState") && actionId.equals(r.get("actionId").getAsString())
                        && state.equals(r.get("actionState").getAsString())) return true;
            }
        }
        return false;
    }

    @Test
    public void registeredDeviceGetsAPushShownAsNotificationThatOpensItsLinkAndDismisses() {
        EngagementServer server = EngagementHost.start();
        EngagementHost.clearContainers();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)).create().startCommand(0, 1);
        EngagementHost.await("the registration", () -> PushRegistry.getInstance().isRegistered());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.pushRegistrations.get("device-1"));

        String payload = server.pushPayload("device-1", "a-push", "Bill due", "Your bill is due tomorrow", "http://127.0.0.1:18095/bills");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", payload));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent delivered = shadowOf(app).getNextStartedService();
        while (delivered != null && !PNIntentService.class.getName().equals(delivered.getComponent().getClassName())) delivered = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(PNIntentService.class, delivered).create().handleIntent();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Bill due", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your bill is due tomorrow", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(reported(server, "a-push", "reached"));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("z1push://interactedWithPush?target=http://127.0.0.1:18095/bills", tap.getDataString());
        assertEquals(Container.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        tap.setClassName(app, Container.class.getName());
        Container container = Robolectric.buildActivity(Container.class, tap).setup().get();
        Intent opened = EngagementHost.nextStarted();
        assertEquals("http://127.0.0.1:18095/bills", opened.getDataString());
        assertTrue(container.isFinishing());
        EngagementHost.await("the interaction report", () -> reported(server, "a-push", "interacted"));

        Robolectric.buildIntentService(PNIntentService.class, new Intent("z1.push.DISMISS")).create().handleIntent();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aPushWithoutASoundIsShownToo() {
        EngagementHost.start();
        Application app = RuntimeEnvironment.getApplication();
        String payload = "{\"actionId\":\"b-push\",\"data\":{\"title\":\"Card blocked\",\"message\":\"Call us to unblock it\"}}";
        Robolectric.buildIntentService(PNIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", payload)).create().handleIntent();

        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Card blocked", shown.extras.getString(Notification.EXTRA_TITLE));
    }
}
