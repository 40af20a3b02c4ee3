package app.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.meltelix.wibmo.hdfc.R;

import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.EmptyStackException;
import java.util.function.BooleanSupplier;

import app.widget.ArticleWidget;
import app.widget.Container;
import app.widget.FaqWidget;
import app.widget.LinkWidget;
import app.widget.chat.ChatController;
import app.widget.chat.ChatViewWidget;
import app.widget.chat.InboxView;

import stubs.engagement.EngagementServer;

/** Test helper: the engagement stand-in and the SDK started as ZineoneHelper starts it. */
public final class EngagementHost {
    public static final String USER = "acct-1";
    private static boolean started = false;

    public static EngagementServer start() {
        EngagementServer server = EngagementServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Session session = Session.getInstance();
        if (!started) {
            // As in a new process: the SDK starts once, then takes the stored account as its user id.
            session.connecting = false;
            session.retryCount.set(0);
            Bundle settings = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
            settings.putString("z1.host", server.httpHost());
            settings.putString("z1.ws.host", server.wsHost());
            SdkEntry.init(app.getString(R.string.zineone_dev_key), app);
            await("the first connect", () -> session.connected && session.originReady && server.socketOpen());
            SdkEntry.setUserId(USER);
            started = true;
        } else {
            // Each test has a new Application where a process has one: point the SDK's cached
            // contexts at this one, and let its screens start anew.
            Session.init(app);
            try {
                Field context = SdkEntry.class.getDeclaredField("appContext");
                context.setAccessible(true);
                context.set(null, app);
                for (Class<?> screen : new Class<?>[] {ChatController.class, FaqWidget.class, ArticleWidget.class, LinkWidget.class}) {
                    Field instance = screen.getDeclaredField("instance");
                    instance.setAccessible(true);
                    instance.set(null, null);
                }
                // Nor does it have the chat screens' socket listeners that an earlier test left.
                for (Class<?> screen : new Class<?>[] {ChatViewWidget.class, InboxView.class}) {
                    SocketManager.peekInstance().removeMessageListener(screen.getName());
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // The app's start (MyApplication) may have started the SDK again from the manifest: connect
        // it here again as the stored account.
        HttpClient.host = server.httpHost();
        SocketManager.wsHost = server.wsHost();
        if (!USER.equals(session.connectId) || !session.connected || !session.originReady) {
            session.connectId = USER;
            session.connected = false;
            session.retryCount.set(0);
            session.connect();
        }
        try {
            await("the session and its socket", () -> session.originReady && server.socketOpen()
                && session.retryCount.get() == 0 && session.profileId != null && session.profileId.equals(server.profileId(USER)));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " (origin " + session.originReady + ", socket " + server.socketOpen() + ", retries "
                    + session.retryCount.get() + ", profile " + session.profileId + "/" + server.profileId(USER) + ", connected "
                    + session.connected + ", connecting " + session.connecting + ")");
        }
        return server;
    }

    /**
     * For a test class whose application is the app's own (MyApplication): before it starts, the
     * stand-in listens where the manifest points the SDK, and the device has its id.
     */
    public static void beforeAppStart() {
        EngagementServer.takeOver();
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "device-1");
        if (!started) {
            // An earlier test's application (where a process has one) may have started the SDK before
            // the device had its id or the stand-in listened: the next start reads the device anew.
            try {
                Field device = DeviceInfo2.class.getDeclaredField("instance");
                device.setAccessible(true);
                device.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            Session.getInstance().connecting = false;
            Session.getInstance().retryCount.set(0);
        }
    }

    /**
     * Connects again as a new process's first connect, which loads the config (its geofences); the
     * geofencing service then watches this application's location, as a process has one.
     */
    public static void connectLoadingConfig() {
        Session session = Session.getInstance();
        await("no connect in progress", () -> !session.connecting);
        // A connect still running holds this lock until it has set its result.
        synchronized (session.connectLock) {
            try {
                Field loaded = Session.class.getDeclaredField("configLoaded");
                loaded.setAccessible(true);
                loaded.set(null, false);
                for (Field f : GeofencingApi.class.getDeclaredFields()) {
                    f.setAccessible(true);
                    Object state = f.get(LocationServices.GeofencingApi);
                    if (state instanceof Collection) ((Collection<?>) state).clear();
                    else if (state instanceof Map) ((Map<?, ?>) state).clear();
                    else if (f.getName().equals("watcher")) f.set(LocationServices.GeofencingApi, null);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            session.connected = false;
        }
        session.retryCount.set(0);
        session.connect();
        await("the connect", () -> session.connected);
        // The services client the connect started reports on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app starts, waiting for it. */
    public static Intent nextStarted() {
        Intent[] started = new Intent[1];
        await("an activity to start", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Closes every Container still on the SDK's stack, as a new process has none. */
    public static void clearContainers() {
        try {
            while (true) Container.popInstance();
        } catch (EmptyStackException done) {
            // none left
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
